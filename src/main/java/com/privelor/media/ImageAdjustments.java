/*
 * Holds five slider values (brightness, contrast, saturation, warmth, sharpness) and turns them
 * into image changes. The colour settings become one ColorMatrix that is used in two places: as a
 * live filter on an ImageView, and when drawing into a new ARGB_8888 bitmap. Sharpness is left out
 * of the matrix. It is applied only on the bitmap path, as a second pass over pixels after the
 * colour filter. Both paths check isNeutral first, so an all-50 state does no work.
 */
package com.privelor.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Reglages image uniquement (pas d'effet) : luminosite, contraste, saturation,
 * chaleur et nettete. Valeurs % centrees sur 50 (= neutre).
 */
public final class ImageAdjustments {
    /**
     * Each slider is a percentage where 50 means no change. The public fields are read again on
     * every buildMatrix or apply call, so an edit takes effect on the next apply.
     */
    public int brightness = 50;
    public int contrast = 50;
    /** 0–100, 50 = neutre, >50 = boost saturation */
    public int saturation = 50;
    public int warmth = 50;
    public int sharpness = 50;

    /**
     * After this, isNeutral returns true and both apply methods skip filtering.
     */
    public void reset() {
        brightness = contrast = saturation = warmth = sharpness = 50;
    }

    public boolean isNeutral() {
        return brightness == 50 && contrast == 50 && saturation == 50
            && warmth == 50 && sharpness == 50;
    }

    /** Preview via ColorMatrixColorFilter (rapide). */
    public void applyToView(ImageView iv) {
        if (iv == null) return;
        // Neutral settings clear any earlier filter instead of leaving a stale one on the view.
        // This preview never shows sharpness, only the colour matrix.
        if (isNeutral()) {
            iv.clearColorFilter();
            return;
        }
        iv.setColorFilter(new ColorMatrixColorFilter(buildMatrix()));
    }

    public ColorMatrix buildMatrix() {
        // The stages are chained with postConcat, so each new matrix acts on the output of the
        // ones before it: brightness, then contrast, then saturation, then warmth.
        ColorMatrix result = new ColorMatrix();
        // 1) Brightness
        float b = (brightness - 50) * 1.6f;
        // Adds the same offset to R, G and B: brightness 100 gives +80 and brightness 0 gives −80
        // on the 0–255 scale.
        ColorMatrix m = new ColorMatrix(new float[] {
            1, 0, 0, 0, b,
            0, 1, 0, 0, b,
            0, 0, 1, 0, b,
            0, 0, 0, 1, 0
        });
        result.postConcat(m);
        // 2) Contrast (pivot autour de 128)
        float c = 0.5f + contrast / 50f * 0.9f;
        float a = 0.4f + contrast / 50f * 0.6f;
        // This offset keeps mid-grey fixed, since 128·a + (1−a)·128 = 128 for any a; as a grows,
        // values above 128 move up and values below move down.
        float t = (1f - a) * 128f;
        m = new ColorMatrix(new float[] {
            a, 0, 0, 0, t,
            0, a, 0, 0, t,
            0, 0, a, 0, t,
            0, 0, 0, 1, 0
        });
        result.postConcat(m);
        // 3) Saturation — sous 50 on reduit lineairement (0% = noir et blanc),
        //    au-dessus on amplifie jusqu'a x2.5 a 100%.
        float satScale = saturation / 50f;
        float satK = saturation <= 50 ? 1.0f : 2.5f;
        satScale *= satK;
        float sat;
        // Saturation 0 gives 0 (greyscale), 50 gives 1 (unchanged), and 100 gives 1 + 1.5 = 2.5.
        if (saturation <= 50) {
            sat = saturation / 50f;
        } else {
            sat = 1f + ((saturation - 50) / 50f) * 1.5f;
        }
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(sat);
        result.postConcat(cm);
        // 4) Warmth (chaude = + rouge / - bleu)
        float w = (warmth - 50) * 0.5f;
        float wb = (warmth - 50) * -0.6f;
        // Red and blue move in opposite directions: warmth 100 gives red +25 and blue −30, warmth
        // 0 gives red −25 and blue +30, and green stays as it is.
        m = new ColorMatrix(new float[] {
            1, 0, 0, 0, w,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, wb,
            0, 0, 0, 1, 0
        });
        result.postConcat(m);
        return result;
    }

    /** Applique sur bitmap. */
    public Bitmap applyToBitmap(Bitmap src) {
        if (src == null) return null;
        // When neutral, the caller gets src itself back rather than a new bitmap.
        if (isNeutral()) return src;
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(buildMatrix()));
        canvas.drawBitmap(src, 0, 0, paint);
        // Sharpening runs on the colour-filtered output; (sharpness − 50)/50 maps the range 0..100
        // onto −1..1.
        if (sharpness != 50) {
            out = applySharpness(out, (sharpness - 50) / 50f);
        }
        return out;
    }

    /**
     * Unsharp mask: a blurred copy is made by shrinking to a quarter size and scaling back up with
     * filtering. Each channel is then pushed away from that blur when the amount is positive, or
     * toward it when negative. An amount of −1 gives the blurred image itself.
     */
    private static Bitmap applySharpness(Bitmap src, float amount) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Math.max keeps the reduced size at least one pixel for images narrower or shorter than
        // 4.
        int bw = Math.max(1, w / 4);
        int bh = Math.max(1, h / 4);
        Bitmap small = Bitmap.createScaledBitmap(src, bw, bh, true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
        small.recycle();
        int[] srcPx = new int[w * h];
        int[] blrPx = new int[w * h];
        int[] outPx = new int[w * h];
        src.getPixels(srcPx, 0, w, 0, 0, w, h);
        blurred.getPixels(blrPx, 0, w, 0, 0, w, h);
        blurred.recycle();
        float amt = Math.max(-1f, Math.min(1f, amount));
        for (int i = 0; i < outPx.length; i++) {
            int s = srcPx[i], b = blrPx[i];
            // Example with amt 0.5, source red 200 and blurred red 160: 200·1.5 − 160·0.5 = 220.
            // clamp keeps every result within 0..255.
            int r = clamp(Math.round(Color.red(s) * (1 + amt) - Color.red(b) * amt));
            int g = clamp(Math.round(Color.green(s) * (1 + amt) - Color.green(b) * amt));
            int bl = clamp(Math.round(Color.blue(s) * (1 + amt) - Color.blue(b) * amt));
            // Alpha is copied from the source pixel, so any transparency in the input is kept in
            // the sharpened result.
            outPx[i] = Color.argb(Color.alpha(s), r, g, bl);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(outPx, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
