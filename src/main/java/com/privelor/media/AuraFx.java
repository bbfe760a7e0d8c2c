/*
 * The still-image effects of the camera and the studio, drawn on the CPU into a new mutable
 * bitmap: a colour filter (the GpuFilter matrix), a morph that remaps pixels, a "wow" effect that
 * plays with rows and channels, a face mask drawn where android.media.FaceDetector finds faces,
 * and a frame. "none" turns a step off, and an unknown key counts as "none". The same mask drawing
 * serves the live overlay (ArFaceOverlayView) and the video baker (ArMaskBaker). Face detection for
 * live frames runs on one background thread that release() stops.
 */
package com.privelor.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.FaceDetector;
import android.media.Image;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Effets photo (filtres, déformations, effets visuels, masques AR, cadres) rendus en Java.
 */
public final class AuraFx {

    /** Masques proposés : visage d'abord, puis les cadres plein écran de la caméra. */
    public static final String[] MASKS = {
            "none", "cat", "sunglasses", "crown", "hero", "party", "halo", "blush", "heart_eyes",
            "lashes", "lipstick", "clown_nose", "mustache", "tears", "glow", "neon", "pixel",
            "film", "heart", "vignette"
    };

    /**
     * Keys that morph() understands; "none" is skipped in apply, and any key not listed falls to
     * the default case of morph, which reads each pixel from its own place.
     */
    public static final String[] MORPHS = {
            "none", "bulge", "squeeze", "swirl", "stretch", "fisheye", "ripple", "twist", "wave",
            "melt", "zoom", "mirror", "mirror4", "kaleido"
    };

    /** Receives the faces found in one frame, possibly none, on the detection thread. */
    public interface FacesCallback {
        /**
         * Called once per detectFacesAsync call, from its finally block, on the single detection
         * thread, so a listener that touches views must hand the result to the UI thread itself.
         */
        void onFaces(List<FaceDetector.Face> faces);
    }

    /**
     * Upper bound on faces per picture; it also sizes the result array that detect hands to
     * FaceDetector.
     */
    private static final int MAX_FACES = 3;
    /**
     * Created lazily and shared by every caller; it is read, created and cleared only under the
     * AuraFx.class lock, and being single-threaded it handles frames one at a time in submission
     * order.
     */
    private static ExecutorService detector;

    /**
     * No instances; every member is static.
     */
    private AuraFx() {}

    /**
     * Draws every named effect, in the order filter, morph, wow, mask and frame, into a new
     * ARGB_8888 mutable bitmap of the same size; src itself is never changed. With every key
     * "none" the result holds the same pixels as src.
     */
    public static Bitmap apply(Bitmap src, String filter, String morph, String wow, String arMask, String frame) {
        // A null picture gives null before anything is allocated.
        if (src == null) return null;
        // Work starts on a mutable copy so src is never drawn on and the mask step can put a
        // Canvas on the result.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        // A null matrix means no colour step.
        ColorMatrix cm = GpuFilter.buildMatrix(filter);
        if (cm != null) {
            // The colour step draws the copy through a Paint carrying the matrix into a fresh
            // bitmap, which then replaces out.
            Bitmap f = Bitmap.createBitmap(out.getWidth(), out.getHeight(), Bitmap.Config.ARGB_8888);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            new Canvas(f).drawBitmap(out, 0, 0, p);
            out = f;
        }
        // Null and "none" skip the step; any other key goes to morph, where unknown keys copy each
        // pixel in place.
        if (morph != null && !"none".equals(morph)) out = morph(out, morph);
        // For keys it does not handle, wow returns the bitmap it was given.
        if (wow != null && !"none".equals(wow)) out = wow(out, wow);
        // Only the keys in isFaceMask draw here, so the MASKS entries "film", "heart" and
        // "vignette" draw nothing in this step.
        if (isFaceMask(arMask)) {
            Canvas c = new Canvas(out);
            // With guess set, findFaces returns at least one face, so a chosen mask is drawn even
            // when none is detected; passing out as src makes "pixel" sample the already filtered
            // and morphed picture.
            for (float[] f : findFaces(out, true)) drawMask(c, arMask, f[0], f[1], f[2], out);
        }
        // The frame comes last, so its borders and black fill are not coloured, morphed or masked.
        if (frame != null && !"none".equals(frame)) out = frame(out, frame);
        return out;
    }

    /**
     * Finds faces in a camera frame on the detection thread and always calls back, with an empty
     * list when the frame cannot be read, so the caller can close its frame there. Positions are
     * in the upright frame, after the InputImage rotation.
     */
    public static void detectFacesAsync(InputImage image, FacesCallback cb) {
        ExecutorService ex;
        // The executor is fetched or created under the lock, then the task is submitted outside
        // it.
        synchronized (AuraFx.class) {
            if (detector == null) detector = Executors.newSingleThreadExecutor();
            ex = detector;
        }
        ex.execute(() -> {
            // Starts empty so that any failure below still hands the callback a list.
            List<FaceDetector.Face> faces = Collections.emptyList();
            try {
                // Gives null for a media image that is missing or not YUV_420_888, which leaves
                // the list empty.
                Bitmap bmp = toUprightRgb565(image);
                if (bmp != null) faces = detect(bmp);
            } catch (Throwable ignored) {
                // A frame that cannot be converted or a detector that cannot run gives no face.
            } finally {
                // In finally so the callback runs even after an exception, letting the caller
                // close its frame in every case.
                cb.onFaces(faces);
            }
        });
    }

    /** Stops the detection thread; the next detectFacesAsync starts a new one. */
    public static void release() {
        synchronized (AuraFx.class) {
            // shutdown refuses new tasks but still runs frames already queued, whose callbacks
            // still fire; clearing the field makes the next detectFacesAsync build a new executor.
            if (detector != null) detector.shutdown();
            detector = null;
        }
    }

    // ── Faces ─────────────────────────────────────────────────────

    static boolean isFaceMask(String m) {
        // A null key is not a face mask.
        if (m == null) return false;
        // Keys that return true here are the ones drawMask handles; a key true here without a case
        // there would run face detection and draw nothing.
        switch (m) {
            case "cat": case "sunglasses": case "crown": case "hero": case "party": case "halo":
            case "blush": case "heart_eyes": case "lashes": case "lipstick": case "clown_nose":
            case "mustache": case "tears": case "glow": case "neon": case "pixel":
                return true;
            default:
                return false;
        }
    }

    /** FaceDetector needs an RGB_565 bitmap of even width. */
    private static List<FaceDetector.Face> detect(Bitmap rgb565) {
        // A detector is built per call with the size of this bitmap, since FaceDetector works on
        // images of the size it was created for.
        FaceDetector fd = new FaceDetector(rgb565.getWidth(), rgb565.getHeight(), MAX_FACES);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        // findFaces fills at most MAX_FACES slots and returns how many it filled.
        int n = fd.findFaces(rgb565, found);
        List<FaceDetector.Face> list = new ArrayList<>();
        // Null slots are skipped, so the list holds only real faces.
        for (int i = 0; i < n; i++) if (found[i] != null) list.add(found[i]);
        return list;
    }

    /**
     * Faces of a still picture as {eyes centre x, eyes centre y, eye distance} in its pixels. The
     * search runs on a copy at most 480 px wide. With guess set and no face found, one face is
     * assumed at the usual selfie place: centred, eyes at 42 % of the height.
     */
    static List<float[]> findFaces(Bitmap bmp, boolean guess) {
        List<float[]> out = new ArrayList<>();
        int w = bmp.getWidth(), h = bmp.getHeight();
        try {
            // k only ever shrinks: a 1920 px wide picture gets k = 0.25, and a 320 px one keeps k
            // = 1.
            float k = Math.min(1f, 480f / w);
            // & ~1 clears the lowest bit, so the width is even as FaceDetector needs, with at
            // least 2; 1920×1080 becomes 480×270, and a picture 3 px wide is searched at 2 px.
            int sw = Math.max(2, Math.round(w * k)) & ~1, sh = Math.max(1, Math.round(h * k));
            // Scaled with filtering, then copied to RGB_565, the only config FaceDetector reads.
            Bitmap small = Bitmap.createScaledBitmap(bmp, sw, sh, true).copy(Bitmap.Config.RGB_565, false);
            // Factors back to full-size pixels; for 1920×1080 both are 4.
            float sx = w / (float) sw, sy = h / (float) sh;
            PointF mid = new PointF();
            for (FaceDetector.Face f : detect(small)) {
                // mid is reused for each face and receives the point between the eyes.
                f.getMidPoint(mid);
                // The eye distance is scaled with the horizontal factor only; after the even-width
                // rounding sx and sy can differ slightly.
                out.add(new float[]{ mid.x * sx, mid.y * sy, f.eyesDistance() * sx });
            }
        } catch (Throwable ignored) {
            // No detector on this platform: only the guess below remains.
        }
        // For a 1080×1920 portrait the guess is eyes at (540, 806.4) with an eye distance of
        // 194.4.
        if (out.isEmpty() && guess) out.add(new float[]{ w / 2f, h * 0.42f, Math.min(w, h) * 0.18f });
        return out;
    }

    /** Converts a camera frame (YUV_420_888 media image or bitmap) to an upright RGB_565 copy. */
    private static Bitmap toUprightRgb565(InputImage image) {
        Bitmap argb;
        // A bitmap-backed InputImage is used as it is, with no conversion.
        if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP && image.getBitmapInternal() != null) {
            argb = image.getBitmapInternal();
        } else {
            Image media = image.getMediaImage();
            // Only YUV_420_888 media images are decoded; anything else gives null, and
            // detectFacesAsync reports no face.
            if (media == null || media.getFormat() != ImageFormat.YUV_420_888) return null;
            argb = yuvToBitmap(media);
        }
        int rot = image.getRotationDegrees();
        if (rot != 0) {
            Matrix m = new Matrix();
            // Rotating by the frame's rotation puts faces upright for the detector and gives
            // positions in upright coordinates; at 90 or 270 degrees a 640×480 frame becomes
            // 480×640.
            m.postRotate(rot);
            argb = Bitmap.createBitmap(argb, 0, 0, argb.getWidth(), argb.getHeight(), m, true);
        }
        // An odd width loses its last column, so 481 becomes 480, to meet the detector's
        // even-width rule.
        int ew = argb.getWidth() & ~1;
        if (ew != argb.getWidth()) argb = Bitmap.createBitmap(argb, 0, 0, ew, argb.getHeight());
        // The detector reads only RGB_565.
        return argb.copy(Bitmap.Config.RGB_565, false);
    }

    private static Bitmap yuvToBitmap(Image img) {
        // Each plane is read through its own row and pixel strides, so padded rows and interleaved
        // chroma planes (pixel stride 2) decode the same way.
        int w = img.getWidth(), h = img.getHeight();
        Image.Plane[] pl = img.getPlanes();
        ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
        int yRow = pl[0].getRowStride(), yPix = pl[0].getPixelStride();
        int uvRow = pl[1].getRowStride(), uvPix = pl[1].getPixelStride();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int yy = yb.get(y * yRow + x * yPix) & 0xFF;
                // Chroma is subsampled 2×2, so pixels (4..5, 2..3) all share the chroma sample at
                // row 1, column 2.
                int uvi = (y >> 1) * uvRow + (x >> 1) * uvPix;
                // U and V are stored around 128 and become signed offsets from −128 to 127.
                int u = (ub.get(uvi) & 0xFF) - 128, v = (vb.get(uvi) & 0xFF) - 128;
                // These are the usual BT.601 full-range YUV-to-RGB weights; Y = 128 with neutral
                // chroma gives grey 128, and clamp keeps Y = 255 with V = 127, which gives about
                // 433, at 255.
                int r = clamp(Math.round(yy + 1.402f * v));
                int g = clamp(Math.round(yy - 0.344f * u - 0.714f * v));
                int b = clamp(Math.round(yy + 1.772f * u));
                // Packed as opaque ARGB: alpha in the top byte, then red, green and blue.
                px[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    // ── Masques visage ────────────────────────────────────────────

    /**
     * Draws one face mask from the eyes centre (cx, ey) and the eye distance e; the rest of the
     * face is placed in proportion (top of the head 1.4 e above the eyes, nose 0.7 e and mouth
     * 1.2 e below). "pixel" pixelates the face from src when it is given, and draws see-through
     * tiles otherwise (live overlay, video).
     */
    static void drawMask(Canvas c, String mask, float cx, float ey, float e, Bitmap src) {
        // A zero or negative eye distance draws nothing.
        if (e <= 0) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // lx and rx are the two eye centres, half an eye distance either side of cx; with cx =
        // 500, ey = 800 and e = 200 they are 400 and 600, top is 520, nose 940 and mouth 1040.
        float lx = cx - e / 2f, rx = cx + e / 2f, top = ey - 1.4f * e, nose = ey + 0.7f * e, mouth = ey + 1.2f * e;
        // Keys with no case here fall to default and draw nothing; every shape scales with e, so
        // masks follow the face size.
        switch (mask) {
            case "cat": {
                p.setColor(0xFFFF9800);
                // s takes −1 then 1, mirroring each ear about cx.
                for (int s = -1; s <= 1; s += 2) {
                    Path ear = new Path();
                    ear.moveTo(cx + s * 0.35f * e, top + 0.15f * e);
                    ear.lineTo(cx + s * 1.05f * e, top - 0.75f * e);
                    ear.lineTo(cx + s * 1.15f * e, top + 0.35f * e);
                    ear.close();
                    c.drawPath(ear, p);
                }
                p.setColor(0xFFF48FB1);
                Path tip = new Path();
                tip.moveTo(cx - 0.14f * e, nose - 0.08f * e);
                tip.lineTo(cx + 0.14f * e, nose - 0.08f * e);
                tip.lineTo(cx, nose + 0.1f * e);
                tip.close();
                c.drawPath(tip, p);
                p.setColor(0xFFFFFFFF);
                // The stroke stays at least 1 px so whiskers remain visible on small faces.
                p.setStrokeWidth(Math.max(1f, e * 0.03f));
                for (int s = -1; s <= 1; s += 2) {
                    // Three whiskers per side start beside the nose tip and fan out to 0.15 e
                    // above, level with and below the nose.
                    for (int i = -1; i <= 1; i++) {
                        c.drawLine(cx + s * 0.2f * e, nose + 0.05f * e, cx + s * 0.95f * e, nose + i * 0.15f * e, p);
                    }
                }
                break;
            }
            case "sunglasses": {
                p.setColor(0xE6111111);
                // Each lens is 0.84 e wide and 0.56 e high, centred on one eye; with e = 200 the
                // lenses are 168 px wide with a 32 px gap, which the bridge line crosses.
                float gw = 0.42f * e, gh = 0.28f * e;
                c.drawRoundRect(new RectF(lx - gw, ey - gh, lx + gw, ey + gh), gh * 0.6f, gh * 0.6f, p);
                c.drawRoundRect(new RectF(rx - gw, ey - gh, rx + gw, ey + gh), gh * 0.6f, gh * 0.6f, p);
                p.setStrokeWidth(Math.max(1f, e * 0.06f));
                c.drawLine(lx + gw, ey - gh * 0.4f, rx - gw, ey - gh * 0.4f, p);
                break;
            }
            case "crown": {
                p.setColor(0xFFFFC107);
                // The band sits just above the head top, with the middle point 0.75 e higher and a
                // half-width of 0.8 e.
                float hw = 0.8f * e, base = top - 0.05f * e, peak = top - 0.75f * e;
                Path crown = new Path();
                crown.moveTo(cx - hw, base);
                crown.lineTo(cx - hw, peak + 0.2f * e);
                crown.lineTo(cx - hw / 2f, base - 0.35f * e);
                crown.lineTo(cx, peak);
                crown.lineTo(cx + hw / 2f, base - 0.35f * e);
                crown.lineTo(cx + hw, peak + 0.2f * e);
                crown.lineTo(cx + hw, base);
                crown.close();
                c.drawPath(crown, p);
                p.setColor(0xFFE53935);
                c.drawCircle(cx, base - 0.15f * e, 0.09f * e, p);
                break;
            }
            case "hero": {
                p.setColor(0xFF1565C0);
                Path band = new Path();
                // EVEN_ODD makes the two eye ovals inside the band into holes.
                band.setFillType(Path.FillType.EVEN_ODD);
                band.addRoundRect(new RectF(cx - 1.05f * e, ey - 0.3f * e, cx + 1.05f * e, ey + 0.28f * e), 0.25f * e, 0.25f * e, Path.Direction.CW);
                band.addOval(new RectF(lx - 0.2f * e, ey - 0.12f * e, lx + 0.2f * e, ey + 0.12f * e), Path.Direction.CW);
                band.addOval(new RectF(rx - 0.2f * e, ey - 0.12f * e, rx + 0.2f * e, ey + 0.12f * e), Path.Direction.CW);
                c.drawPath(band, p);
                break;
            }
            case "party": {
                // The apex sits 0.15 e right of centre, so the hat leans, and the pompom is drawn
                // on that apex.
                Path hat = new Path();
                hat.moveTo(cx - 0.55f * e, top + 0.1f * e);
                hat.lineTo(cx + 0.55f * e, top + 0.1f * e);
                hat.lineTo(cx + 0.15f * e, top - 1.3f * e);
                hat.close();
                p.setColor(0xFF8E24AA);
                c.drawPath(hat, p);
                p.setColor(0xFFFFEB3B);
                c.drawCircle(cx + 0.15f * e, top - 1.3f * e, 0.16f * e, p);
                c.drawCircle(cx - 0.1f * e, top - 0.45f * e, 0.08f * e, p);
                c.drawCircle(cx + 0.2f * e, top - 0.2f * e, 0.08f * e, p);
                break;
            }
            case "halo": {
                // Stroke only: the halo is a flat ring floating from 0.55 e to 0.2 e above the
                // head top.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, e * 0.12f));
                p.setColor(0xFFFFD54F);
                c.drawOval(new RectF(cx - 0.75f * e, top - 0.55f * e, cx + 0.75f * e, top - 0.2f * e), p);
                break;
            }
            case "blush": {
                // Alpha 0x66 keeps the cheeks translucent so the skin shows through.
                p.setColor(0x66FF4081);
                c.drawOval(new RectF(lx - 0.55f * e, nose - 0.2f * e, lx + 0.05f * e, nose + 0.15f * e), p);
                c.drawOval(new RectF(rx - 0.05f * e, nose - 0.2f * e, rx + 0.55f * e, nose + 0.15f * e), p);
                break;
            }
            case "heart_eyes": {
                p.setColor(0xFFE53935);
                // Each heart is half an eye distance wide and centred on one eye.
                c.drawPath(heart(lx, ey, 0.5f * e), p);
                c.drawPath(heart(rx, ey, 0.5f * e), p);
                break;
            }
            case "lashes": {
                p.setColor(0xFF000000);
                p.setStrokeWidth(Math.max(1f, e * 0.04f));
                // The same five-lash fan is drawn over each eye.
                for (float x0 : new float[]{ lx, rx }) {
                    for (int i = -2; i <= 2; i++) {
                        // i runs from −2 to 2: lashes 0.09 e apart, each tilted outward by i ×
                        // 0.05 e, so the middle one is upright.
                        float bx = x0 + i * 0.09f * e;
                        c.drawLine(bx, ey - 0.12f * e, bx + i * 0.05f * e, ey - 0.3f * e, p);
                    }
                }
                break;
            }
            case "lipstick": {
                p.setColor(0xCCD50000);
                c.drawOval(new RectF(cx - 0.42f * e, mouth - 0.13f * e, cx + 0.42f * e, mouth + 0.15f * e), p);
                break;
            }
            case "clown_nose": {
                p.setColor(0xFFFF1744);
                c.drawCircle(cx, nose, 0.22f * e, p);
                break;
            }
            case "mustache": {
                p.setColor(0xFF4E342E);
                // The mustache sits halfway between the nose and mouth lines.
                float my = (nose + mouth) / 2f;
                Path m = new Path();
                m.moveTo(cx, my - 0.1f * e);
                // The four curves trace the upper-left, lower-left, lower-right and upper-right
                // edges, mirrored about cx and meeting at the centre.
                m.cubicTo(cx - 0.3f * e, my - 0.25f * e, cx - 0.6f * e, my - 0.05f * e, cx - 0.7f * e, my - 0.2f * e);
                m.cubicTo(cx - 0.6f * e, my + 0.15f * e, cx - 0.25f * e, my + 0.1f * e, cx, my + 0.02f * e);
                m.cubicTo(cx + 0.25f * e, my + 0.1f * e, cx + 0.6f * e, my + 0.15f * e, cx + 0.7f * e, my - 0.2f * e);
                m.cubicTo(cx + 0.6f * e, my - 0.05f * e, cx + 0.3f * e, my - 0.25f * e, cx, my - 0.1f * e);
                m.close();
                c.drawPath(m, p);
                break;
            }
            case "tears": {
                p.setColor(0xCC29B6F6);
                for (float x0 : new float[]{ lx, rx }) {
                    Path d = new Path();
                    // Each drop hangs 0.2 e below an eye, with a round bottom of radius r whose
                    // centre is 0.25 e lower.
                    float t = ey + 0.2f * e, r = 0.09f * e;
                    d.moveTo(x0, t);
                    d.lineTo(x0 + r, t + 0.25f * e);
                    // The arc starts at 0 degrees, the current point, and sweeps 180 degrees
                    // clockwise on screen through the bottom, closing the rounded base of the
                    // drop.
                    d.arcTo(new RectF(x0 - r, t + 0.25f * e - r, x0 + r, t + 0.25f * e + r), 0, 180);
                    d.close();
                    c.drawPath(d, p);
                }
                break;
            }
            case "glow": {
                float r = 1.6f * e;
                // The gradient runs from half-transparent white at the centre to fully transparent
                // at radius r, so the circle has no visible edge.
                p.setShader(new RadialGradient(cx, ey + 0.3f * e, r, 0x88FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                c.drawCircle(cx, ey + 0.3f * e, r, p);
                break;
            }
            case "neon": {
                // The face oval spans 1.05 e either side and runs from the head top to 1.9 e below
                // the eyes.
                RectF face = new RectF(cx - 1.05f * e, top, cx + 1.05f * e, ey + 1.9f * e);
                p.setStyle(Paint.Style.STROKE);
                // A wide faint stroke under a thin opaque one on the same oval gives a glowing
                // line.
                p.setColor(0x5500E5FF);
                p.setStrokeWidth(Math.max(3f, e * 0.16f));
                c.drawOval(face, p);
                p.setColor(0xFF00E5FF);
                p.setStrokeWidth(Math.max(1f, e * 0.05f));
                c.drawOval(face, p);
                break;
            }
            case "pixel": {
                // Tiles are about 0.22 e wide, at least 2 px; e = 200 gives 44 px.
                int tile = Math.max(2, Math.round(e * 0.22f));
                // Same face box as "neon".
                Rect face = new Rect(Math.round(cx - 1.05f * e), Math.round(top), Math.round(cx + 1.05f * e), Math.round(ey + 1.9f * e));
                for (int y = face.top; y < face.bottom; y += tile) {
                    for (int x = face.left; x < face.right; x += tile) {
                        if (src != null) {
                            // Each tile takes the colour at its centre, clamped into src because
                            // the face box can extend past the picture, and is forced opaque.
                            int sx = Math.min(src.getWidth() - 1, Math.max(0, x + tile / 2));
                            int sy = Math.min(src.getHeight() - 1, Math.max(0, y + tile / 2));
                            p.setColor(src.getPixel(sx, sy) | 0xFF000000);
                        } else {
                            // Without a picture, tiles alternate between two translucent greys in
                            // a checkerboard.
                            p.setColor(((x / tile + y / tile) & 1) == 0 ? 0x99808080 : 0x99B0B0B0);
                        }
                        c.drawRect(x, y, x + tile, y + tile, p);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** A heart of width s centred on (x, y). */
    private static Path heart(float x, float y, float s) {
        Path h = new Path();
        // Each lobe is half the heart's width, s / 2, and 2r = s / 2 tall.
        float r = s / 4f;
        // The path starts at the bottom point, s / 2 below the centre.
        h.moveTo(x, y + s / 2f);
        h.lineTo(x - s / 2f, y);
        // Each arc is the upper half of its lobe's ellipse, from its left point over the top to
        // its right point; arcTo joins the current point to the arc's start with a line.
        h.arcTo(new RectF(x - s / 2f, y - r * 1.5f, x, y + r * 0.5f), 180, 180);
        h.arcTo(new RectF(x, y - r * 1.5f, x + s / 2f, y + r * 0.5f), 180, 180);
        h.lineTo(x, y + s / 2f);
        h.close();
        return h;
    }

    // ── Déformations ──────────────────────────────────────────────

    /**
     * Each output pixel is read from a source position computed from its own; positions outside
     * the picture are clamped to its edge. Distances are measured from the centre, in units of
     * the radius r (half the shorter side).
     */
    private static Bitmap morph(Bitmap src, String morph) {
        int w = src.getWidth(), h = src.getHeight();
        // All source pixels are read first and results written to a separate array, so every
        // lookup sees the unmorphed picture.
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        // For 1000×800, r is 400, and t = 1 lies on the inscribed circle.
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        float[] s = new float[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x - cx, dy = y - cy;
                // t is the distance from the centre in units of r.
                float d = (float) Math.sqrt(dx * dx + dy * dy), t = d / r;
                s[0] = x; s[1] = y;
                switch (morph) {
                    // Inside 0.9 r the source distance is 0.9 (t / 0.9)^1.6: a pixel at t = 0.45
                    // reads from about 0.30, which magnifies the middle; at 0.9 the factor is 1,
                    // so the edge joins smoothly, and the 1e-4 floor prevents division by zero at
                    // the centre.
                    case "bulge":   radial(s, cx, cy, dx, dy, t < 0.9f ? (float) Math.pow(t / 0.9f, 1.6f) * 0.9f / Math.max(t, 1e-4f) : 1f); break;
                    // Exponent 0.6 reads farther out instead: t = 0.45 reads from about 0.59,
                    // which shrinks the middle.
                    case "squeeze": radial(s, cx, cy, dx, dy, t < 0.9f ? (float) Math.pow(t / 0.9f, 0.6f) * 0.9f / Math.max(t, 1e-4f) : 1f); break;
                    // The source distance is 1 − √(1 − t²): t = 0.5 reads from about 0.13, and t =
                    // 1 reads from 1.
                    case "fisheye": radial(s, cx, cy, dx, dy, t < 1f ? (1f - (float) Math.sqrt(1f - t * t)) / Math.max(t, 1e-4f) : 1f); break;
                    // Every pixel reads from two thirds of its distance, a uniform 1.5× zoom about
                    // the centre that crops the edges.
                    case "zoom":    radial(s, cx, cy, dx, dy, 1f / 1.5f); break;
                    // The rotation is 2.2 (1 − t)² radians: 2.2 at the centre, 0.55 at t = 0.5 and
                    // none from r outward.
                    case "swirl":   rotate(s, cx, cy, dx, dy, t < 1f ? 2.2f * (1f - t) * (1f - t) : 0f); break;
                    // The angle fades to zero at the corners, since hypot(cx, cy) is the
                    // centre-to-corner distance.
                    case "twist":   rotate(s, cx, cy, dx, dy, 3.5f * Math.max(0f, 1f - d / (float) Math.hypot(cx, cy))); break;
                    // sin(6πt) gives three waves per radius; beyond t = 0.2 the offset is 0.04 r
                    // in absolute size, whatever the distance.
                    case "ripple":  radial(s, cx, cy, dx, dy, 1f + 0.04f * (float) Math.sin(t * 6 * Math.PI) / Math.max(t, 0.2f)); break;
                    // Rows read from 0.75 of their vertical distance, stretching the picture 4/3
                    // vertically about its centre.
                    case "stretch": s[1] = cy + dy * 0.75f; break;
                    // Rows shift sideways by up to 0.05 r, one full wave every 2π × 0.25 r rows.
                    case "wave":    s[0] = x + r * 0.05f * (float) Math.sin(y / (r * 0.25f)); break;
                    case "melt": {
                        // Two sines give each column a drip strength between 0 and 1.
                        float drip = 0.5f + 0.25f * (float) Math.sin(x * 0.031f) + 0.25f * (float) Math.sin(x * 0.011f + 1.3f);
                        // The pull grows with (y / h)²: the top row stays, and the bottom row
                        // reads up to 0.15 h higher.
                        s[1] = y - h * 0.15f * drip * (y / (float) h) * (y / (float) h);
                        break;
                    }
                    // The right half shows the left half mirrored; for w = 10, x = 5 reads column
                    // 4 and x = 9 reads column 0.
                    case "mirror":  if (x >= w / 2) s[0] = w - 1 - x; break;
                    case "mirror4": if (x >= w / 2) s[0] = w - 1 - x; if (y >= h / 2) s[1] = h - 1 - y; break;
                    // Six wedges.
                    case "kaleido": kaleido(s, cx, cy, dx, dy, 6); break;
                    default: break;
                }
                // Sources are rounded to the nearest pixel and clamped to the edge.
                int sx = Math.min(w - 1, Math.max(0, Math.round(s[0])));
                int sy = Math.min(h - 1, Math.max(0, Math.round(s[1])));
                out[y * w + x] = in[sy * w + sx];
            }
        }
        return mutableBitmap(out, w, h);
    }

    private static void radial(float[] s, float cx, float cy, float dx, float dy, float k) {
        s[0] = cx + dx * k;
        s[1] = cy + dy * k;
    }

    private static void rotate(float[] s, float cx, float cy, float dx, float dy, float a) {
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        s[0] = cx + dx * cos - dy * sin;
        s[1] = cy + dx * sin + dy * cos;
    }

    /** Folds the angle into one wedge of 2π/n, mirrored every other wedge. */
    private static void kaleido(float[] s, float cx, float cy, float dx, float dy, int n) {
        // atan2 gives the angle from −π to π.
        double wedge = 2 * Math.PI / n, a = Math.atan2(dy, dx), d = Math.hypot(dx, dy);
        // The double modulo brings negative angles into [0, wedge) as well; with six wedges, −30°
        // becomes 30°.
        a = ((a % wedge) + wedge) % wedge;
        // Angles past half a wedge are reflected, so neighbouring wedges mirror each other and
        // every output pixel reads from the 0 to wedge / 2 slice.
        if (a > wedge / 2) a = wedge - a;
        s[0] = cx + (float) (d * Math.cos(a));
        s[1] = cy + (float) (d * Math.sin(a));
    }

    // ── Effets visuels ────────────────────────────────────────────

    /** The random parts use a fixed seed, so the same picture always gets the same look. */
    private static Bitmap wow(Bitmap src, String wow) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        // Seed 7; random values are drawn in a fixed order, so the result depends on the picture
        // size as well as the key.
        Random rnd = new Random(7);
        switch (wow) {
            case "glitch": {
                // Bands of rows slide sideways, and red and blue split apart.
                int[] shift = new int[h];
                // y advances inside the inner loop: each band covers 1 to h / 12 rows, and about
                // 35 % of bands shift by up to ±6 % of the width.
                for (int y = 0; y < h; ) {
                    int band = 1 + rnd.nextInt(Math.max(1, h / 12));
                    int dxs = rnd.nextFloat() < 0.35f ? Math.round((rnd.nextFloat() - 0.5f) * w * 0.12f) : 0;
                    for (int i = 0; i < band && y < h; i++, y++) shift[y] = dxs;
                }
                // Red is read split pixels to the right and blue split to the left of the shifted
                // position; a 1200 px wide picture gives 10 px.
                int split = Math.max(1, w / 120);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int bx = x - shift[y];
                        // px clamps, so pixels shifted past an edge repeat the edge colour.
                        out[y * w + x] = rgb(px(in, w, h, bx + split, y), px(in, w, h, bx, y), px(in, w, h, bx - split, y));
                    }
                }
                break;
            }
            case "vhs": {
                int split = Math.max(1, w / 200);
                for (int y = 0; y < h; y++) {
                    // About 5 % of rows jitter by −2 to 2 px, and about 1 % become bright streaks.
                    int jitter = rnd.nextFloat() < 0.05f ? rnd.nextInt(5) - 2 : 0;
                    boolean streak = rnd.nextFloat() < 0.01f;
                    for (int x = 0; x < w; x++) {
                        int c = rgb(px(in, w, h, x + jitter + split, y), px(in, w, h, x + jitter, y), px(in, w, h, x + jitter - split, y));
                        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                        // Luma from integer weights 299, 587 and 114 per thousand.
                        int grey = (r * 299 + g * 587 + b * 114) / 1000;
                        // Noise of ±10 per pixel, plus 60 on streak rows.
                        int noise = rnd.nextInt(21) - 10 + (streak ? 60 : 0);
                        // Each channel moves 30 % toward grey before the noise is added, then is
                        // clamped to 0..255.
                        r = clamp((int) (grey * 0.3f + r * 0.7f) + noise);
                        g = clamp((int) (grey * 0.3f + g * 0.7f) + noise);
                        b = clamp((int) (grey * 0.3f + b * 0.7f) + noise);
                        out[y * w + x] = Color.argb(255, r, g, b);
                    }
                }
                break;
            }
            case "scanlines": {
                // Bands are h / 400 rows high, at least 1; a 1920 px tall picture gives 4-row
                // bands, with every odd band darkened to 60 %.
                int line = Math.max(1, h / 400);
                for (int y = 0; y < h; y++) {
                    boolean dark = (y / line) % 2 == 1;
                    for (int x = 0; x < w; x++) out[y * w + x] = dark ? scale(in[y * w + x], 0.6f) : in[y * w + x];
                }
                break;
            }
            case "chroma": {
                // Red is read from w / 80 px to the right and blue from the same distance to the
                // left; green stays in place.
                int split = Math.max(1, w / 80);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        out[y * w + x] = rgb(px(in, w, h, x + split, y), in[y * w + x], px(in, w, h, x - split, y));
                    }
                }
                break;
            }
            case "crystal": {
                // A glass ball in the middle shows the scene upside down, with a light spot.
                float cx = w / 2f, cy = h / 2f, rad = Math.min(w, h) * 0.4f;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        float dx = x - cx, dy = y - cy, d = (float) Math.hypot(dx, dy);
                        if (d >= rad) { out[y * w + x] = in[y * w + x]; continue; }
                        // z is the height of a sphere surface, 1 at the centre and 0 at the rim.
                        float z = (float) Math.sqrt(1f - (d / rad) * (d / rad));
                        // k is negative, which flips the view through the centre; its size goes
                        // from 0.7 at the middle to 0.84 at the rim, so a pixel 100 px right of
                        // centre near the middle reads from about 70 px to the left.
                        float k = -0.7f * (1.2f - 0.2f * z);
                        int c = px(in, w, h, Math.round(cx + dx * k), Math.round(cy + dy * k));
                        // The light spot is centred 0.35 rad up and left of the centre, and within
                        // 0.18 rad it blends toward white by up to 60 %.
                        float hl = (float) Math.hypot(dx + rad * 0.35f, dy + rad * 0.35f) / rad;
                        out[y * w + x] = hl < 0.18f ? mix(c, 0xFFFFFFFF, 0.6f * (1f - hl / 0.18f)) : c;
                    }
                }
                break;
            }
            case "ghost": {
                // The offset is w / 25; each pixel takes 45 % of the pixel that far to its left,
                // then 10 % white.
                int off = Math.max(1, w / 25);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = mix(in[y * w + x], px(in, w, h, x - off, y), 0.45f);
                        out[y * w + x] = mix(c, 0xFFFFFFFF, 0.1f);
                    }
                }
                break;
            }
            // Eight wedges here, against six for the "kaleido" morph.
            case "kaleido": {
                float cx = w / 2f, cy = h / 2f;
                float[] s = new float[2];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        kaleido(s, cx, cy, x - cx, y - cy, 8);
                        out[y * w + x] = px(in, w, h, Math.round(s[0]), Math.round(s[1]));
                    }
                }
                break;
            }
            default:
                // Unknown keys return the input itself, with no copy.
                return src;
        }
        return mutableBitmap(out, w, h);
    }

    /** A mutable ARGB_8888 bitmap holding these pixels, without an immutable one in between. */
    private static Bitmap mutableBitmap(int[] px, int w, int h) {
        // createBitmap with a size and config gives a mutable bitmap, and setPixels fills it from
        // the array.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    private static int px(int[] in, int w, int h, int x, int y) {
        // Both coordinates are clamped, so lookups off the picture repeat the nearest edge pixel.
        return in[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
    }

    /** Red from r, green from g, blue from b. */
    private static int rgb(int r, int g, int b) {
        // Takes red from r, green from g and blue from b, each masked out of its own colour; alpha
        // is forced opaque.
        return 0xFF000000 | (r & 0xFF0000) | (g & 0xFF00) | (b & 0xFF);
    }

    /**
     * Multiplies red, green and blue by k and rounds each; alpha is set to 255.
     */
    private static int scale(int c, float k) {
        return Color.argb(255, Math.round(Color.red(c) * k), Math.round(Color.green(c) * k), Math.round(Color.blue(c) * k));
    }

    /**
     * Linear blend per channel: t = 0 gives a, t = 1 gives b, and alpha is always 255.
     */
    private static int mix(int a, int b, float t) {
        return Color.argb(255,
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Limits a channel value to 0..255.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    // ── Cadres ────────────────────────────────────────────────────

    /**
     * Keeps the picture size. Polaroid and film draw borders over or around the picture; the
     * shapes keep the picture inside them and fill the rest with black.
     */
    private static Bitmap frame(Bitmap src, String frame) {
        int w = src.getWidth(), h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Borders and shapes are sized from the shorter side.
        float m = Math.min(w, h);
        switch (frame) {
            case "polaroid": {
                // The picture is scaled into the inner box and may change shape; a 1000×1000
                // picture fills (50, 50, 950, 800), which is 900×750.
                c.drawColor(0xFFFAFAFA);
                float side = m * 0.05f;
                c.drawBitmap(src, null, new RectF(side, side, w - side, h - m * 0.2f), p);
                return out;
            }
            case "film": {
                // The picture is drawn unscaled; the black bars then cover 9 % of the height at
                // top and bottom.
                c.drawBitmap(src, 0, 0, null);
                float bar = h * 0.09f, hole = bar * 0.45f;
                p.setColor(0xFF000000);
                c.drawRect(0, 0, w, bar, p);
                c.drawRect(0, h - bar, w, h, p);
                p.setColor(0xFFFFFFFF);
                // Holes are 0.45 bar wide and start every 2.2 hole widths; h = 1000 gives a 90 px
                // bar, 40.5 px holes and a new hole every 89.1 px.
                for (float x = hole; x < w - hole; x += hole * 2.2f) {
                    c.drawRoundRect(new RectF(x, (bar - hole) / 2f, x + hole, (bar + hole) / 2f), hole * 0.2f, hole * 0.2f, p);
                    c.drawRoundRect(new RectF(x, h - (bar + hole) / 2f, x + hole, h - (bar - hole) / 2f), hole * 0.2f, hole * 0.2f, p);
                }
                return out;
            }
            default:
                break;
        }
        // Reached only for keys other than "polaroid" and "film".
        Path shape = new Path();
        // r is 0.46 of the shorter side, so circle, star and hex stay inside the picture.
        float cx = w / 2f, cy = h / 2f, r = m * 0.46f;
        switch (frame) {
            case "rounded": shape.addRoundRect(new RectF(0, 0, w, h), m * 0.08f, m * 0.08f, Path.Direction.CW); break;
            case "circle":  shape.addCircle(cx, cy, r, Path.Direction.CW); break;
            // The heart is 2r wide and lowered by 0.1 r so it looks centred.
            case "heart":   shape.addPath(heart(cx, cy + r * 0.1f, r * 2f)); break;
            case "star":    polygon(shape, cx, cy, r, 10, true); break;
            case "hex":     polygon(shape, cx, cy, r, 6, false); break;
            // An unknown frame returns the input picture, and the new bitmap is dropped.
            default:        return src;
        }
        // Black fills everything, and only the clipped shape is then painted with the picture.
        c.drawColor(0xFF000000);
        // save and restore bracket the clip so it applies to this one draw only.
        c.save();
        c.clipPath(shape);
        c.drawBitmap(src, 0, 0, null);
        c.restore();
        return out;
    }

    /** A regular polygon of n corners, or a star when every other corner is pulled in. */
    private static void polygon(Path path, float cx, float cy, float r, int n, boolean star) {
        // Corners start straight above the centre at −π/2; the star uses ten corners with every
        // odd one pulled in to 0.45 r, giving five points.
        for (int i = 0; i < n; i++) {
            double a = -Math.PI / 2 + i * 2 * Math.PI / n;
            float rr = star && i % 2 == 1 ? r * 0.45f : r;
            float x = cx + (float) (rr * Math.cos(a)), y = cy + (float) (rr * Math.sin(a));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
    }
}
