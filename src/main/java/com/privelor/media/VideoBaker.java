/*
 * Turns a recorded clip into an upload-ready MP4 by burning a colour filter, a speed change and
 * optional local music into a new file with Media3 Transformer. It can also join several clips,
 * each with its own speed. bake first decides from its arguments whether any work is needed, and
 * may return the source or a cached result early. Otherwise it builds a Composition and starts an
 * export whose listener hands back either the new output or the source. Every onReady call is
 * posted to the main looper, while onProgress is polled on the looper that built the Transformer.
 */
package com.privelor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.effect.SpeedChangeEffect;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * ══════════════════════════════════════════════════════════════════
 *  VideoBaker — "Cuisson" du filtre AVANT l'upload (Media3)
 * ══════════════════════════════════════════════════════════════════
 * <p>
 * Le filtre est "cuit" dans les pixels du fichier uploadé. Ce baker applique
 * la matrice de couleurs du filtre via l'effet RgbMatrix de Media3, la vitesse
 * et la musique éventuelle, et produit un MP4 définitif. En cas d'échec, il
 * retourne le fichier source.
 * <p>
 * Utilisé avec transformer.start(Composition, path). Les callbacks sont
 * renvoyés sur le thread principal via un Handler.
 */
public final class VideoBaker {

    private static final String TAG = "VideoBaker";

    /**
     * onReady always receives a usable file: the new export on success, or the untouched source on
     * a shortcut or an error, so callers have no separate error path.
     */
    public interface Callback {
        /**
         * File   = fichier prêt à uploader (cuit ou source en repli).
         */
        void onReady(File file);

        /**
         * Progression de cuisson (optionnel).
         */
        default void onProgress(int percent) {
        }
    }

    private VideoBaker() {
    }

    /**
     * Cuit le filtre PUIS fusionne l'audio pour un fichier prêt-à-uploader.
     *
     * @param src           fichier vidéo pleine qualité
     * @param filterName    clé de filtre ("none" si aucun)
     * @param speed         vitesse (1.0 si inchangée)
     * @param localAudioPath chemin local de la musique (null si aucune)
     */
    public static void bake(Context ctx, File src, String filterName, float speed, String localAudioPath, Callback cb) {
        // Any non-null name other than "none" counts as a filter; null means no filter.
        boolean hasFilter = filterName != null && !"none".equals(filterName);
        // Speeds within 0.01 of 1 count as unchanged: 1.005 is treated as normal speed and gets no
        // SpeedChangeEffect, while 1.02 does.
        boolean hasSpeed = Math.abs(speed - 1f) > 0.01f;
        // Paths starting with "http" are ignored; only a local path can be muxed.
        boolean hasAudio = localAudioPath != null && !localAudioPath.startsWith("http");
        // Valider que l'audio local existe et est non-vide, sinon on l'ignore
        File audioFile = null;
        if (hasAudio) {
            File maybe = new File(localAudioPath);
            // A missing or zero-length file leaves audioFile null, so a bad path drops the music
            // instead of failing the export.
            if (maybe.exists() && maybe.length() > 0) audioFile = maybe;
        }
        boolean needMux = audioFile != null;

        // Raccourci si aucun effet ET pas d'audio — utiliser le fichier brut.
        if (!hasFilter && !hasSpeed && !needMux) {
            Log.d(TAG, "Aucun effet à cuire — upload brut");
            // Posted rather than called directly, so onReady arrives on the main thread after bake
            // returns, as it does on the asynchronous paths.
            new Handler(Looper.getMainLooper()).post(() -> cb.onReady(src));
            return;
        }
        // Cache : clé basée sur (src + filtre + vitesse + audio) — évite de re-cuire
        // si le fichier source, les effets ET l'audio n'ont pas changé.
        File out = new File(ctx.getCacheDir(), "baked_" + cacheKey(src, filterName, speed, audioFile) + ".mp4");
        if (out.exists() && out.length() > 0) {
            Log.i(TAG, "Cache cuisson — réutilisation de " + out.getName());
            new Handler(Looper.getMainLooper()).post(() -> cb.onReady(out));
            return;
        }

        // ── Effets VIDÉO ──────────────────────────────────────────────────
        List<Effect> videoEffects = new ArrayList<>();
        if (hasFilter) {
            // The same array is returned for every frame, so the filter is constant over time and
            // ignores the HDR flag.
            final float[] matrix = FilterMatrices.matrixFor(filterName);
            RgbMatrix rgb = new RgbMatrix() {
                @Override public float[] getMatrix(long presentationTimeUs, boolean useHdr) { return matrix; }
            };
            videoEffects.add(rgb);
        }
        // Added after the colour matrix, so the frame effects run in that order.
        if (hasSpeed) videoEffects.add(new SpeedChangeEffect(speed));

        // ── Effets AUDIO (vitesse) ────────────────────────────────────────
        List<AudioProcessor> audioProcessors = new ArrayList<>();
        if (hasSpeed) {
            SonicAudioProcessor sonic = new SonicAudioProcessor();
            // Audio is retimed by the same factor as the frames, so the sound stays aligned with
            // the sped-up or slowed video.
            sonic.setSpeed(speed);
            audioProcessors.add(sonic);
        }

        // ── Composition Media3 : une séquence vidéo + une séquence audio ──
        MediaItem videoMedia = MediaItem.fromUri(Uri.fromFile(src));
        // The source's own audio goes through audioProcessors and its frames through videoEffects;
        // with no speed change the audio list is empty.
        EditedMediaItem.Builder videoBuilder = new EditedMediaItem.Builder(videoMedia)
                .setEffects(new Effects(audioProcessors, videoEffects));
        EditedMediaItem videoItem = videoBuilder.build();

        Composition composition;
        if (needMux) {
            MediaItem audioMedia = MediaItem.fromUri(Uri.fromFile(audioFile));
            // Séquence musique jouée en boucle (isLooping=true) sous la vidéo.
            EditedMediaItem audioItem = new EditedMediaItem.Builder(audioMedia).build();
            // The video sequence comes first, and the music sequence is flagged as looping so it
            // repeats for as long as the non-looping video sequence runs.
            composition = new Composition.Builder(
                    new EditedMediaItemSequence.Builder(videoItem).build(),
                    new EditedMediaItemSequence.Builder(Collections.singletonList(audioItem)).setIsLooping(true).build()
            ).build();
        } else {
            composition = new Composition.Builder(new EditedMediaItemSequence.Builder(videoItem).build()).build();
        }

        final File finalOut = out;
        final File tmpOut = new File(out.getPath() + ".part");
        final boolean[] done = { false };
        Transformer transformer = new Transformer.Builder(ctx)
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition comp, ExportResult result) {
                        done[0] = true;
                        if (!tmpOut.renameTo(finalOut)) {
                            Log.e(TAG, "Cuisson : renommage échoué — fallback fichier brut");
                            new Handler(Looper.getMainLooper()).post(() -> cb.onReady(src));
                            return;
                        }
                        Log.d(TAG, "Cuisson réussie → " + finalOut.getAbsolutePath());
                        // Success hands back the new file, which is also the cache entry found by
                        // the check above on the next call with the same inputs.
                        new Handler(Looper.getMainLooper()).post(() -> cb.onReady(finalOut));
                    }

                    @Override
                    public void onError(Composition comp, ExportResult result, ExportException e) {
                        done[0] = true;
                        Log.e(TAG, "Cuisson échouée — fallback fichier brut", e);
                        tmpOut.delete();
                        // Errors are not surfaced to the caller: they receive the original source,
                        // so the upload goes ahead without the effects.
                        new Handler(Looper.getMainLooper()).post(() -> cb.onReady(src));
                    }
                })
                .build();

        // The export writes to a temporary file that is renamed to the cache name computed above
        // once complete, and its result arrives through the listener.
        transformer.start(composition, tmpOut.getAbsolutePath());

        // Progression — polling via getProgress sur le looper qui a construit le Transformer.
        pollProgress(transformer, done, cb::onProgress);
    }

    /**
     * Folds the source's path, size and modification time, the filter name, the exact bits of
     * speed and, when music is present, its path and size into one 64-bit polynomial hash with
     * multiplier 31, returned as lowercase hex. Music whose contents change but whose path and
     * size stay the same keeps the same key.
     */
    private static String cacheKey(File src, String filterName, float speed, File audioFile) {
        long h = 1125899906842597L;
        h = 31 * h + src.getAbsolutePath().hashCode();
        h = 31 * h + src.length();
        h = 31 * h + src.lastModified();
        h = 31 * h + (filterName != null ? filterName.hashCode() : 0);
        // floatToIntBits makes 1.0f and 1.005f hash differently, even though both count as no
        // speed change.
        h = 31 * h + Float.floatToIntBits(speed);
        if (audioFile != null) {
            h = 31 * h + audioFile.getAbsolutePath().hashCode();
            h = 31 * h + audioFile.length();
        }
        return Long.toHexString(h);
    }

    /**
     * Assemble N segments avec speed individuel par segment.
     * Chaque segment a sa propre vitesse (1.0 = normal, 1.5 = rapide, 0.5 = ralenti...).
     */
    public static void concat(Context ctx, List<File> inputs, List<Float> speeds, Callback cb) {
        // An empty list returns without ever calling cb.
        if (inputs.isEmpty()) return;
        if (inputs.size() == 1) {
            // A single clip goes through bake with no filter or music, so at near-normal speed the
            // clip itself is returned unchanged. A null or empty speeds list means 1.
            float s = (speeds != null && !speeds.isEmpty() && speeds.get(0) != null) ? speeds.get(0) : 1f;
            bake(ctx, inputs.get(0), "none", s, null, cb);
            return;
        }
        // Because the name is timestamped, concatenations are never cached and each call writes a
        // new file.
        File out = new File(ctx.getCacheDir(), "concat_" + System.currentTimeMillis() + ".mp4");
        List<EditedMediaItem> items = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            File f = inputs.get(i);
            // Missing or null speed entries default to 1: speeds [1.5] with three inputs gives
            // 1.5, 1 and 1.
            float spd = (speeds != null && i < speeds.size() && speeds.get(i) != null) ? speeds.get(i) : 1f;
            // Uses the same 0.01 tolerance as bake, and segments at normal speed get no effects at
            // all.
            boolean needsSpeed = Math.abs(spd - 1f) > 0.01f;

            MediaItem mi = MediaItem.fromUri(Uri.fromFile(f));
            EditedMediaItem.Builder builder = new EditedMediaItem.Builder(mi);
            if (needsSpeed) {
                // Effets vidéo : changement de vitesse (SpeedChangeEffect)
                List<Effect> videoEffects = new ArrayList<>();
                videoEffects.add(new SpeedChangeEffect(spd));
                // Effets audio : ajustement pitch/speed (SonicAudioProcessor)
                List<AudioProcessor> audioProcessors = new ArrayList<>();
                SonicAudioProcessor sonic = new SonicAudioProcessor();
                sonic.setSpeed(spd);
                audioProcessors.add(sonic);
                builder.setEffects(new Effects(audioProcessors, videoEffects));
            }
            items.add(builder.build());
        }
        // All segments go into one sequence, so they play back to back in list order.
        Composition composition = new Composition.Builder(new EditedMediaItemSequence.Builder(items).build()).build();

        final File finalOut = out;
        final boolean[] done = { false };
        Transformer transformer = new Transformer.Builder(ctx)
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition comp, ExportResult result) {
                        done[0] = true;
                        Log.d(TAG, "Assemblage réussi → " + finalOut.getAbsolutePath());
                        new Handler(Looper.getMainLooper()).post(() -> cb.onReady(finalOut));
                    }

                    @Override
                    public void onError(Composition comp, ExportResult result, ExportException e) {
                        done[0] = true;
                        Log.e(TAG, "Assemblage échoué — fallback premier segment", e);
                        // On failure only the first segment is returned and the others are
                        // dropped.
                        new Handler(Looper.getMainLooper()).post(() -> cb.onReady(inputs.get(0)));
                    }
                })
                .build();

        transformer.start(composition, out.getAbsolutePath());

        // Same polling as in bake: every 250 ms, on the Transformer's looper.
        pollProgress(transformer, done, cb::onProgress);
    }

    /**
     * Polls the Transformer on the looper that built it, the only thread it may be asked from,
     * every 250 ms until done[0] is set by a listener call; onProgress gets the percentage.
     */
    static void pollProgress(Transformer transformer, boolean[] done, IntConsumer onProgress) {
        Handler looper = new Handler(transformer.getApplicationLooper());
        ProgressHolder holder = new ProgressHolder();
        looper.postDelayed(new Runnable() {
            @Override public void run() {
                if (done[0]) return;
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    onProgress.accept(holder.progress);
                }
                looper.postDelayed(this, 250);
            }
        }, 250);
    }
}
