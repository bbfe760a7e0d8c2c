/*
 * Renders the app's speech-bubble logo entirely in code, on a Canvas scaled so that every
 * coordinate is expressed in a 512-unit reference square. bitmap() is the single entry point: it
 * allocates the square bitmap, applies the scale and sends the canvas to one draw routine per
 * Style. The routines share a few primitives (bubblePath, drawBubbleFill, drawBubbleShine,
 * drawDots) that are stacked in a fixed back-to-front order. The lockup methods reuse the ICON
 * bitmap and lay out the name beside it, with every proportion derived from the height.
 */
package com.privelor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Logo Aura dessine en vectoriel : net a toutes les tailles, rendu entierement
 * en code dans un espace de reference de 512 unites.
 */
public final class AuraLogo {

    /**
     * Shared ARGB colours; ICON, MARK and the gradients use them directly, and MONO_DARK and
     * MONO_LIGHT use DEEP as their dark tone.
     */
    public static final int VIOLET = 0xFFFF2D55;   // coeur / degrade milieu
    public static final int CYAN   = 0xFFFFAA00;   // accent / degrade fin
    public static final int LIGHT  = 0xFFFF6B8B;   // degrade clair
    public static final int DEEP   = 0xFF0A0A0C;   // degrade sombre
    public static final int MIDNIGHT = 0xFF2A0A12; // fond des icones

    private AuraLogo() {}

    public enum Style {
        /** Icone complete : squircle sombre + bulle degradee + points. */
        ICON,
        /** Bulle seule, sans squircle ni fond. */
        MARK,
        /** Bulle sombre avec points blancs. */
        MONO_DARK,
        /** Bulle blanche avec points sombres. */
        MONO_LIGHT,
        /** Bulle blanche opaque + points percés, pour icône de notification. */
        NOTIFICATION
    }

    // ---------------------------------------------------------------------
    // API publique
    // ---------------------------------------------------------------------

    /** Rend le logo en bitmap carre {@code sizePx} (8 px minimum). */
    public static Bitmap bitmap(Style style, int sizePx) {
        // Clamps the size so the bitmap is never smaller than 8x8; a request of 0 or a negative
        // value also yields 8.
        int s = Math.max(8, sizePx);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Maps 512 reference units to s pixels, so every later coordinate is
        // resolution-independent; for s = 48 the factor is 48 / 512 = 0.09375, and point (256,
        // 238) lands near (24, 22.3).
        canvas.scale(s / REF, s / REF);
        // A Style with no case leaves the bitmap fully transparent.
        switch (style) {
            case ICON:
                drawIcon(canvas);
                break;
            case MARK:
                drawMark(canvas);
                break;
            case MONO_DARK:
                drawMono(canvas, DEEP, 0xFFFFFFFF);
                break;
            case MONO_LIGHT:
                drawMono(canvas, 0xFFFFFFFF, DEEP);
                break;
            case NOTIFICATION:
                drawNotification(canvas);
                break;
        }
        return bmp;
    }

    /** Rend le logo en drawable. */
    public static Drawable drawable(Context context, Style style, int sizePx) {
        return new BitmapDrawable(context.getResources(), bitmap(style, sizePx));
    }

    /** Applique le logo a une ImageView. */
    public static void applyTo(ImageView imageView, Style style, int sizePx) {
        if (imageView != null) imageView.setImageBitmap(bitmap(style, sizePx));
    }

    /** Bitmap pour Notification.setLargeIcon (style notification). */
    public static Bitmap notificationLargeBitmap(int sizePx) {
        return bitmap(Style.NOTIFICATION, sizePx);
    }

    /** Bitmap pour la petite icone de notification : bulle blanche. */
    public static Bitmap notificationSmallBitmap(int sizePx) {
        // Returns the same rendering as notificationLargeBitmap: an opaque white bubble with
        // transparent dots.
        return bitmap(Style.NOTIFICATION, sizePx);
    }

    // ---------------------------------------------------------------------
    // Rendu interne (espace de reference 512)
    // ---------------------------------------------------------------------

    private static void drawIcon(Canvas c) {
        // 1) Squircle de fond degrade diagonal sombre.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Diagonal gradient from corner (0,0) to (512,512), with its darkest stop at the far
        // corner; CLAMP holds the end colours past the line.
        bg.setShader(new LinearGradient(0, 0, REF, REF,
                new int[]{MIDNIGHT, DEEP, 0xFF050510},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // A corner radius of 116 on a 512 square gives the rounded "squircle" outline, and
        // everything outside it stays transparent.
        c.drawRoundRect(new RectF(0, 0, REF, REF), 116f, 116f, bg);

        // 2) Halo radial clair centre derriere la bulle.
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The halo, both rings and the shadow share the centre (256, 262), which sits slightly
        // below the bubble's vertical middle of 236.
        halo.setShader(new RadialGradient(256, 262, 200,
                new int[]{0xA6FF6B8B, 0x40FF2D55, 0x00FFAA00},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(256, 262, 200, halo);

        // 3) Anneaux subtils.
        Paint ring1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rings are outline-only, 3 units thick, at alpha 96 and 45 out of 255, with radii of
        // 190 and 222 around the halo's centre.
        ring1.setStyle(Paint.Style.STROKE);
        ring1.setStrokeWidth(3f);
        ring1.setColor(VIOLET);
        ring1.setAlpha(96);
        c.drawCircle(256, 262, 190, ring1);
        Paint ring2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring2.setStyle(Paint.Style.STROKE);
        ring2.setStrokeWidth(3f);
        ring2.setColor(CYAN);
        ring2.setAlpha(45);
        c.drawCircle(256, 262, 222, ring2);

        // 4) Ombre floue sous la bulle.
        c.save();
        // Shifts the shadow 12 units down; the save/restore pair around it keeps that offset from
        // moving the bubble drawn next.
        c.translate(0, 12f);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(VIOLET);
        shadow.setAlpha(114);
        shadow.setMaskFilter(new BlurMaskFilter(24f, BlurMaskFilter.Blur.NORMAL));
        c.drawPath(bubblePath(), shadow);
        c.restore();

        // Order matters: the fill covers the shadow, the shine sits on the fill, and the dots go
        // last so that nothing hides them.
        drawBubbleFill(c);
        drawBubbleShine(c);
        drawDots(c, DEEP);
    }

    /**
     * Same bubble as ICON, without the background, halo, rings or shadow, so the rest of the
     * bitmap stays transparent.
     */
    private static void drawMark(Canvas c) {
        drawBubbleFill(c);
        drawBubbleShine(c);
        drawDots(c, DEEP);
    }

    /** Bulle monochrome (tint) : corps {@code bodyColor}, points {@code dotColor}. */
    private static void drawMono(Canvas c, int bodyColor, int dotColor) {
        // Flat single-colour fill with no gradient or shine, so the mark reads as a silhouette.
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(bodyColor);
        c.drawPath(bubblePath(), fill);
        drawDots(c, dotColor);
    }

    /** Icône de notification : bulle BLANCHE opaque avec les 3 points TRANSPARENTS percés. */
    private static void drawNotification(Canvas c) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFFFFFFFF);
        c.drawPath(bubblePath(), fill);
        Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG);
        cut.setColor(0xFFFFFFFF);
        // DST_OUT erases the bubble's alpha wherever a circle is drawn, leaving holes; this works
        // because the ARGB_8888 bitmap has an alpha channel. The circles reuse drawDots' centres
        // and radius.
        cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        c.drawCircle(216, 238, 14, cut);
        c.drawCircle(256, 238, 14, cut);
        c.drawCircle(296, 238, 14, cut);
    }

    private static void drawBubbleFill(Canvas c) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient axis runs from x = 51.2 to x = 460.8, which is 10% and 90% of REF, and
        // vertically across the full 0..512 height.
        p.setShader(new LinearGradient(51.2f, 0, 460.8f, REF,
                new int[]{LIGHT, VIOLET, CYAN},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(bubblePath(), p);
    }

    private static void drawBubbleShine(Canvas c) {
        Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        shine.setColor(0xFFFFFFFF);
        shine.setAlpha(45);
        // Follows the bubble's top edge and top-right corner, then curves back through (200, 198),
        // giving a translucent band (alpha 45) across the upper part of the body.
        Path sh = new Path();
        sh.moveTo(200, 148);
        sh.lineTo(312, 148);
        sh.quadTo(356, 148, 356, 192);
        sh.lineTo(356, 208);
        sh.quadTo(300, 176, 200, 198);
        sh.quadTo(156, 208, 156, 192);
        sh.quadTo(156, 148, 200, 148);
        sh.close();
        c.drawPath(sh, shine);
    }

    /**
     * Three dots of radius 14 on y = 238, spaced 40 units apart and centred on x = 256.
     */
    private static void drawDots(Canvas c, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawCircle(216, 238, 14, p);
        c.drawCircle(256, 238, 14, p);
        c.drawCircle(296, 238, 14, p);
    }

    private static Path bubblePath() {
        // A body spanning x 156..356 and y 148..324, with 44-unit corners built by quadTo, plus a
        // tail that leaves the bottom edge at x 244, reaches down to (180, 380) and returns at x
        // 180. A new Path is built on every call.
        Path p = new Path();
        p.moveTo(200, 148);
        p.lineTo(312, 148);
        p.quadTo(356, 148, 356, 192);
        p.lineTo(356, 280);
        p.quadTo(356, 324, 312, 324);
        p.lineTo(244, 324);
        p.lineTo(180, 380);
        p.lineTo(180, 324);
        p.lineTo(200, 324);
        p.quadTo(156, 324, 156, 280);
        p.lineTo(156, 192);
        p.quadTo(156, 148, 200, 148);
        p.close();
        return p;
    }

    /**
     * Being a compile-time constant, it can be used by the methods above it regardless of where it
     * is declared.
     */
    private static final float REF = 512f;

    // ---------------------------------------------------------------------
    // Lockup : logo + nom de l'app, rendu entierement en code.
    // ---------------------------------------------------------------------

    /** Logo + nom en bitmap ; la hauteur conditionne les proportions. */
    public static Bitmap lockupBitmap(int width, int height, boolean showTagline) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawLockup(new Canvas(bmp), width, height, showTagline);
        return bmp;
    }

    /** Dessine logo + nom (et sous-titre si demande) ; le rendu s'adapte a la hauteur. */
    public static void drawLockup(Canvas canvas, int width, int height, boolean showTagline) {
        // Padding is 12% of the height on each side of the icon; for height 100, pad is 12 and
        // iconSize is 76.
        float pad = height * 0.12f;
        // width is not used for layout; it only sizes the bitmap in lockupBitmap, and every
        // position below comes from height.
        int iconSize = (int) (height - pad * 2);
        Bitmap icon = bitmap(Style.ICON, iconSize);
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(icon, pad, pad, imgPaint);

        // Text starts after the icon plus 0.7 of the padding: with height 100 that is 12 + 76 +
        // 8.4 = 96.4.
        float textX = pad + iconSize + pad * 0.7f;
        float textSize = height * 0.44f;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textPaint.setLetterSpacing(-0.03f);
        // Places the text's baseline 0.35 of the text size below the vertical centre; for height
        // 100 the size is 44 and the baseline is 50 + 15.4 = 65.4.
        float baseline = height / 2f + textSize * 0.35f;
        canvas.drawText("Aura", textX, baseline, textPaint);

        // Sous-titre discret.
        if (showTagline) {
            Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
            sub.setColor(0xFFFF8FA3);
            sub.setTextSize(height * 0.11f);
            sub.setLetterSpacing(0.35f);
            sub.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // The tagline is offset 4 px right of the name and sits 20% of the height below its
            // baseline, for example at y = 85.4 with text size 11 when the height is 100.
            canvas.drawText("MESSAGERIE", textX + 4, baseline + height * 0.2f, sub);
        }
    }
}
