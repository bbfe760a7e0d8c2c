/*
 * Maps string keys to configured GPUImage filters and runs them over a bitmap in an offscreen GL
 * pass. createFilter is the only place where keys are interpreted: several aliases share one
 * setup, and unknown keys fall back to a pass-through filter. The two apply methods feed
 * createFilter's result, or a morph filter followed by a colour filter, into a fresh GPUImage. On
 * null, "none" or any exception they return the input bitmap itself.
 */
package com.privelor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;

/**
 * Moteur GPU pour les filtres déformants et colorimétriques
 * (bulge/squeeze/swirl/sphere/beauty/noir/vintage/posterize/...).
 *
 * <p>Encapsule {@link jp.co.cyberagent.android.gpuimage.GPUImage} pour
 * exposer une API simple : prendre un bitmap, lui appliquer le filtre,
 * retourner le bitmap filtré.
 */
public final class GpuMorphEngine {

    private GpuMorphEngine() {}

    /**
     * Construit le filtre GPU adapté à la clé. Renvoie un
     * {@link GPUImageFilter} neutre pour "none", null ou une clé inconnue.
     */
    public static GPUImageFilter createFilter(String filterKey) {
        // The base GPUImageFilter draws the image unchanged, so this path and the default branch
        // never return null.
        if (filterKey == null || "none".equals(filterKey)) return new GPUImageFilter();
        switch (filterKey) {
            case "bulge": {
                GPUImageBulgeDistortionFilter f = new GPUImageBulgeDistortionFilter();
                // Centre (0.5, 0.5) is in normalised texture coordinates, the middle of the image;
                // the radius is a fraction of the image too.
                f.setRadius(0.45f);
                f.setScale(0.5f);
                f.setCenter(new PointF(0.5f, 0.5f));
                return f;
            }
            case "squeeze":
            case "slimming": {
                GPUImageBulgeDistortionFilter f = new GPUImageBulgeDistortionFilter();
                f.setRadius(0.5f);
                // Compared with "bulge", the negative scale pulls pixels toward the centre, with a
                // slightly larger radius of 0.5.
                f.setScale(-0.4f);
                f.setCenter(new PointF(0.5f, 0.5f));
                return f;
            }
            case "swirl": {
                GPUImageSwirlFilter f = new GPUImageSwirlFilter();
                f.setRadius(0.55f);
                // The angle is the twist applied inside the 0.55 radius.
                f.setAngle(1.2f);
                f.setCenter(new PointF(0.5f, 0.5f));
                return f;
            }
            case "crystal":
            case "sphere": {
                GPUImageGlassSphereFilter f = new GPUImageGlassSphereFilter();
                f.setRadius(0.4f);
                // The sphere has radius 0.4 and bends the image inside it according to the
                // refractive index of 0.7.
                f.setRefractiveIndex(0.7f);
                f.setCenter(new PointF(0.5f, 0.5f));
                return f;
            }
            case "beauty": {
                GPUImageBilateralBlurFilter f = new GPUImageBilateralBlurFilter();
                // A bilateral blur smooths while keeping edges; this factor tunes how strongly
                // colour differences limit the blur.
                f.setDistanceNormalizationFactor(4f);
                return f;
            }
            case "noir":
                return new GPUImageGrayscaleFilter();
            case "vintage":
            case "sepia":
                return new GPUImageSepiaToneFilter();
            case "thermal":
                return new GPUImageFalseColorFilter();
            case "invert":
                return new GPUImageColorInvertFilter();
            case "posterize":
                // Posterize with 6 colour levels per channel.
                return new GPUImagePosterizeFilter(6);
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * Applique le filtre GPU au bitmap d'entrée et retourne le résultat.
     * À appeler HORS du thread UI : rendu GL synchrone.
     */
    public static Bitmap applyFilterToBitmap(Context context, Bitmap src, String filterKey) {
        if (src == null) return null;
        // Returns the same instance rather than a copy, so the caller must not recycle src while
        // still using the result.
        if (filterKey == null || "none".equals(filterKey)) return src;
        try {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(src);
            gpuImage.setFilter(createFilter(filterKey));
            // Renders offscreen synchronously and returns a new bitmap; src is left unchanged.
            return gpuImage.getBitmapWithFilterApplied();
        } catch (Exception e) {
            // Any rendering failure degrades to the unfiltered image instead of propagating.
            return src;
        }
    }

    /**
     * Applique une chaîne de filtres (morph + couleur) en un seul pass GPU.
     */
    public static Bitmap applyGroupToBitmap(Context context, Bitmap src, String morphKey, String colorKey) {
        if (src == null) return null;
        List<GPUImageFilter> filters = new ArrayList<>();
        if (morphKey != null && !"none".equals(morphKey)) {
            // The morph filter is added first, so the distortion runs before the colour pass; an
            // unknown key still adds a pass-through filter.
            filters.add(createFilter(morphKey));
        }
        if (colorKey != null && !"none".equals(colorKey)) {
            filters.add(createFilter(colorKey));
        }
        if (filters.isEmpty()) return src;
        try {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(src);
            if (filters.size() == 1) {
                gpuImage.setFilter(filters.get(0));
            } else {
                // A filter group runs its members one after another through intermediate buffers,
                // ending in the single output bitmap.
                gpuImage.setFilter(new GPUImageFilterGroup(filters));
            }
            return gpuImage.getBitmapWithFilterApplied();
        } catch (Exception e) {
            return src;
        }
    }
}
