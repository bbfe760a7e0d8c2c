/*
 * Prepares a recorded video for upload in two asynchronous steps: VideoBaker applies filter, speed
 * and music, and its result is then passed to VideoCompressor. bakeStage hands its file to
 * compressStage, which always ends in finish, the single place that notifies the listener on the
 * main looper. Whatever fails along the way, the listener receives a file that exists, falling
 * back to the previous step's file and finally to the original source.
 */
package com.privelor.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * ══════════════════════════════════════════════════════════════════
 * VideoPipeline — Pipeline vidéo UNIFIÉ : [cuisson] → [compression]
 * ══════════════════════════════════════════════════════════════════
 * <p>
 * Une seule source de vérité pour la finalisation d'une vidéo avant upload :
 * toute vidéo passe par VideoCompressor (résolution + bitrate + taille).
 * <p>
 * Étapes :
 * 1) BAKE    → filtre + vitesse + audio (si modifier actif)
 * 2) COMPRESS → réencode en 720p / 4 Mbps si la vidéo dépasse 8 Mo ou 12 Mbps
 * <p>
 * Usage :
 * VideoPipeline.prepareForUpload(ctx, originalFile, filterName, speed, audioPath, listener);
 * → listener.onReady(prêt-à-uploader, baked)
 * <p>
 * Le fichier retourné est TOUJOURS le fichier final à uploader. Le fichier
 * cuit intermédiaire est supprimé après compression.
 */
public final class VideoPipeline {

    private static final String TAG = "VideoPipeline";
    /**
     * The shared main-looper handler through which every listener call is delivered.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * onProgress only reports the compression stage, because baking progress is not forwarded.
     */
    public interface Listener {
        /**
         * Fichier prêt à uploader. baked=true si la cuisson a produit un nouveau fichier.
         */
        void onReady(File file, boolean baked);

        default void onProgress(String stage, int percent) {
        }
    }

    private VideoPipeline() {
    }

    /**
     * Point d'entrée unique. Chaine bake (si nécessaire) → compress, puis notifie.
     * Si rien ne nécessite de cuisson, la source brute passe quand même par
     * l'étape de compression.
     */
    public static void prepareForUpload(Context ctx, File src, String filterName, float speed,
                                        String localAudioPath, Listener listener) {
        // Étape 1 : cuisson (conditionnelle)
        bakeStage(ctx, src, filterName, speed, localAudioPath, listener);
    }

    private static void bakeStage(Context ctx, File src, String filterName, float speed,
                                  String localAudioPath, Listener listener) {
        try {
            VideoBaker.bake(ctx, src, filterName, speed, localAudioPath, new VideoBaker.Callback() {
                @Override
                public void onReady(File baked) {
                    // File.equals compares paths, so a cached bake counts as baked, while a
                    // shortcut or failed bake that returned src counts as not baked.
                    boolean didBake = !baked.equals(src);
                    // TOUJOURS passer par la compression après la cuisson (pas seulement si cuite)
                    compressStage(ctx, src, baked, didBake, listener);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Bake stage crashed — fallback source brute", e);
            // Reached only if bake throws synchronously, in which case the source goes on to
            // compression unbaked.
            compressStage(ctx, src, src, false, listener);
        }
    }

    private static void compressStage(Context ctx, File originalSrc, File input, boolean baked,
                                      Listener listener) {
        // Si ce n'est pas une vidéo compressible (audio brut, image…) on passe.
        if (!isCompressibleVideo(input)) {
            // Files without a known video extension skip compression; baked files always end in
            // .mp4.
            finish(originalSrc, input, baked, listener);
            return;
        }
        // Timestamped name in the cache directory, which stays unwritten when the compressor
        // decides no re-encode is needed.
        File compressed = new File(ctx.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".mp4");
        try {
            VideoCompressor.compress(ctx, input, compressed, new VideoCompressor.Callback() {
                @Override
                public void onSuccess(File out) {
                    // Nettoyer le fichier bake intermédiaire si différent du source et de la sortie
                    if (baked && !input.equals(originalSrc) && !out.equals(input) && input.exists()) {
                        input.delete();
                    }
                    finish(originalSrc, out, baked, listener);
                }

                @Override
                public void onError(File file, String reason) {
                    Log.w(TAG, "Compression échouée : " + reason + " — fallback fichier d'entrée");
                    // Compression errors fall back to the baked file, or to the source if nothing
                    // was baked.
                    finish(originalSrc, input, baked, listener);
                }

                @Override
                public void onProgress(int percent) {
                    // The compressor already reports progress on the main looper, and this adds
                    // another hop through MAIN.
                    MAIN.post(() -> listener.onProgress("Compression", percent));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Compress stage crashed — fallback fichier d'entrée", e);
            finish(originalSrc, input, baked, listener);
        }
    }

    private static void finish(File originalSrc, File finalFile, boolean baked, Listener listener) {
        // A null or vanished file is replaced by the original source.
        File out = (finalFile != null && finalFile.exists()) ? finalFile : originalSrc;
        MAIN.post(() -> listener.onReady(out, baked));
    }

    private static boolean isCompressibleVideo(File f) {
        // The decision uses only the lowercased file name, not the file's content.
        String n = f.getName().toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".mov")
                || n.endsWith(".mkv") || n.endsWith(".3gp");
    }
}
