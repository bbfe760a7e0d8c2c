/*
 * Applies a ColorMatrix colour filter, chosen by name, either to any View or to an ImageView. For
 * Views it uses a RenderEffect on API 31 and above, and on older versions a hardware layer whose
 * Paint carries the filter. A null matrix removes the effect or layer instead. The private helpers
 * compose a matrix by appending saturation, per-channel scale or contrast steps.
 */
package com.privelor.media;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Filtres couleur légers via RenderEffect (Android 12+) ou calque matériel
 * avec ColorFilter (fallback).
 *
 * <p>Pour les effets lourds passant par
 * {@link jp.co.cyberagent.android.gpuimage.GPUImage}, voir {@link GpuMorphEngine}.
 */
public final class GpuFilter {

    private GpuFilter() {}

    /** Applique le filtre sur un View arbitraire (RenderEffect en API 31+, calque sinon). */
    public static void applyToView(View view, String filter) {
        if (view == null) return;
        ColorMatrix m = buildMatrix(filter);
        // Build.VERSION_CODES.S is API 31, the first level with View.setRenderEffect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (m == null) {
                view.setRenderEffect(null);
            } else {
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(m));
                view.setRenderEffect(RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(m)));
            }
        } else {
            if (m == null) {
                // LAYER_TYPE_NONE drops the view's layer entirely, including a layer that was set
                // for other reasons.
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            } else {
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(m));
                // With a layer type set, the view is drawn into an offscreen layer that is
                // composited through this Paint, so its colour filter applies to the whole view.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            }
        }
    }

    /** Applique le filtre comme ColorFilter sur une ImageView. */
    public static void applyToImageView(ImageView iv, String filter) {
        if (iv == null) return;
        ColorMatrix m = buildMatrix(filter);
        if (m == null) iv.clearColorFilter();
        else iv.setColorFilter(new ColorMatrixColorFilter(m));
    }

    /**
     * Matrice de couleur pour un nom de filtre, avec les réglages de {@link FilterMatrices} ;
     * null pour "none", null ou un nom inconnu.
     */
    public static ColorMatrix buildMatrix(String filter) {
        float[] r = FilterMatrices.recipe(filter);
        if (r == null) return null;
        ColorMatrix m = new ColorMatrix();
        postSat(m, r[0]);
        postScale(m, r[1], r[2], r[3]);
        postContrast(m, r[4], r[5]);
        return m;
    }

    /**
     * postConcat applies the new matrix after m's existing transform, so the steps run in the
     * order they are appended.
     */
    private static void postSat(ColorMatrix m, float sat) {
        ColorMatrix s = new ColorMatrix();
        s.setSaturation(sat);
        m.postConcat(s);
    }

    private static void postScale(ColorMatrix m, float r, float g, float b) {
        ColorMatrix s = new ColorMatrix();
        // Alpha is kept at 1 so that only the RGB channels are scaled.
        s.setScale(r, g, b, 1f);
        m.postConcat(s);
    }

    /**
     * Each colour channel becomes k * c + offsetTrans, with the offset in 0..255 units; for k =
     * 1.2 and offset -25.5, an input of 128 becomes 128.1.
     */
    private static void postContrast(ColorMatrix m, float k, float offsetTrans) {
        ColorMatrix c = new ColorMatrix(new float[]{
                k, 0, 0, 0, offsetTrans,
                0, k, 0, 0, offsetTrans,
                0, 0, k, 0, offsetTrans,
                0, 0, 0, 1, 0
        });
        m.postConcat(c);
    }
}
