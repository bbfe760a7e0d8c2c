/*
 * Burns a face mask into a recorded clip. A first pass on a background thread reads a frame every
 * 200 ms with MediaMetadataRetriever and finds the faces in it. The export then runs on the main
 * looper with Media3 Transformer and a canvas overlay that draws, on each frame, the mask at the
 * faces of the nearest sampled frame. Face positions are kept as fractions of the frame, so they
 * hold for any frame size. onReady always arrives on the main thread, with the new file, or with
 * the source when nothing could be baked.
 */
package com.privelor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.CanvasOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Incrustation du masque AR dans la vidéo (Media3).
 */
public final class ArMaskBaker {

    private static final String TAG = "ArMaskBaker";
    private static final long SAMPLE_MS = 200;

    public interface Callback {
        /** 0–100: the face pass counts for the first 30, the export for the rest. */
        void onProgress(int percent);

        /** Main thread. */
        void onReady(File out);
    }

    private ArMaskBaker() {}

    /**
     * With no face found in the whole clip, a front-camera clip (a selfie) gets the mask at the
     * usual selfie place, as stills do in AuraFx; a back-camera clip is returned unchanged.
     */
    public static void bake(Context ctx, File video, String mask, boolean frontFacing, Callback cb) {
        final Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        if (!AuraFx.isFaceMask(mask) || video == null || !video.exists()) {
            main.post(() -> cb.onReady(video));
            return;
        }
        new Thread(() -> {
            List<List<float[]>> track = sampleFaces(video, cb);
            boolean any = false;
            for (List<float[]> faces : track) any |= !faces.isEmpty();
            if (!any) {
                if (!frontFacing || track.isEmpty()) {
                    main.post(() -> cb.onReady(video));
                    return;
                }
                List<float[]> guess = Collections.singletonList(new float[]{ 0.5f, 0.42f, 0.18f });
                for (int i = 0; i < track.size(); i++) track.set(i, guess);
            }
            main.post(() -> export(app, video, mask, track, cb));
        }, TAG).start();
    }

    /** One list per sample, index i for i × 200 ms, of faces as {x / width, y / height, eyes / width}. */
    private static List<List<float[]>> sampleFaces(File video, Callback cb) {
        List<List<float[]>> track = new ArrayList<>();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(video.getAbsolutePath());
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = d != null ? Long.parseLong(d) : 0;
            for (long t = 0; t <= durationMs; t += SAMPLE_MS) {
                Bitmap frame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                        ? mmr.getScaledFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST, 480, 480)
                        : mmr.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                List<float[]> faces = new ArrayList<>();
                if (frame != null) {
                    float w = frame.getWidth(), h = frame.getHeight();
                    for (float[] f : AuraFx.findFaces(frame, false)) faces.add(new float[]{ f[0] / w, f[1] / h, f[2] / w });
                    frame.recycle();
                }
                track.add(faces);
                if (durationMs > 0) cb.onProgress((int) (30 * t / durationMs));
            }
        } catch (Exception e) {
            Log.e(TAG, "Lecture des images impossible", e);
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
        return track;
    }

    private static void export(Context ctx, File video, String mask, List<List<float[]>> track, Callback cb) {
        CanvasOverlay overlay = new CanvasOverlay(true) {
            @Override
            public void onDraw(Canvas canvas, long presentationTimeUs) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int i = (int) Math.min(track.size() - 1, Math.round(presentationTimeUs / 1000.0 / SAMPLE_MS));
                float w = canvas.getWidth(), h = canvas.getHeight();
                for (float[] f : track.get(Math.max(0, i))) {
                    AuraFx.drawMask(canvas, mask, f[0] * w, f[1] * h, f[2] * w, null);
                }
            }
        };
        List<TextureOverlay> overlays = new ArrayList<>();
        overlays.add(overlay);
        List<Effect> videoEffects = new ArrayList<>();
        videoEffects.add(new OverlayEffect(overlays));
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(video)))
                .setEffects(new Effects(Collections.emptyList(), videoEffects))
                .build();

        File out = new File(ctx.getCacheDir(), "ar_" + System.currentTimeMillis() + ".mp4");
        final boolean[] done = { false };
        Transformer transformer = new Transformer.Builder(ctx)
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition, ExportResult result) {
                        done[0] = true;
                        cb.onReady(out);
                    }

                    @Override
                    public void onError(Composition composition, ExportResult result, ExportException e) {
                        Log.e(TAG, "Incrustation échouée — vidéo d'origine", e);
                        done[0] = true;
                        cb.onReady(video);
                    }
                })
                .build();
        transformer.start(item, out.getAbsolutePath());

        // The Transformer may only be asked from the thread that built it, so progress is polled
        // on the main looper until a listener call ends the export.
        VideoBaker.pollProgress(transformer, done, p -> cb.onProgress(30 + p * 70 / 100));
    }
}
