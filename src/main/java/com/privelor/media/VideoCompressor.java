/*
 * Shrinks heavy videos before upload. The context variant measures file size and a bitrate derived
 * from duration; when either is over its limit, it re-encodes with Media3 Transformer to at most
 * 720 px on the longer side at 4 Mbps. Every failure after that decision falls back to copying the
 * source byte for byte into the output, so onError is reached only when the input is missing or
 * the copy fails. The context-free variant never re-encodes; it remuxes the first video and audio
 * tracks into a new MP4 with MediaExtractor and MediaMuxer. Callbacks are posted to the main
 * looper.
 */
package com.privelor.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ══════════════════════════════════════════════════════════════════
 *  VideoCompressor — Réencodage COMPRESSÉ des vidéos trop lourdes
 * ══════════════════════════════════════════════════════════════════
 * <p>
 * Réencode la vidéo si elle dépasse 8 Mo ou si son bitrate estimé dépasse
 * 12 Mbps :
 * • Cible 720p (plus grande dimension ≤ 720 px, ratio conservé)
 * • Bitrate vidéo 4 Mbps
 * <p>
 * Stratégie : Media3 {@link Transformer}. En cas d'échec, copie du source
 * vers la sortie.
 */
public final class VideoCompressor {

    private static final String TAG = "VideoCompressor";

    /**
     * Binary megabytes: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final long COMPRESS_THRESHOLD_BYTES = 8 * 1024 * 1024; // 8 Mo
    private static final int TARGET_VIDEO_BITRATE = 4_000_000; // 4 Mbps
    /**
     * The limit applies to the longer side after rotation is taken into account, so portrait and
     * landscape clips are treated alike.
     */
    private static final int TARGET_MAX_DIMENSION = 720; // px, on réduit si plus grand
    // Bitrate source au-delà duquel même un fichier "léger" est surdimensionné → on réencode
    private static final long MAX_SOURCE_BITRATE = 12_000_000L; // 12 Mbps

    /**
     * onSuccess may receive the untouched input, the re-encoded output or a plain copy of the
     * input, so callers must not assume the file got smaller.
     */
    public interface Callback {
        /**
         * output = fichier compressé (ou `input` si déjà sous le seuil)
         */
        void onSuccess(File output);

        /**
         * reason = message lisible
         */
        void onError(File input, String reason);

        default void onProgress(int percent) {
        }
    }

    private VideoCompressor() {
    }

    /**
     * Réencode la vidéo source si elle dépasse 8 Mo ou si son bitrate estimé
     * dépasse 12 Mbps ; sinon la renvoie telle quelle.
     *
     * @param ctx    contexte applicatif
     * @param input  fichier source (cache)
     * @param output fichier de sortie souhaité
     * @param cb     callback succès / erreur / progression
     */
    public static void compress(Context ctx, File input, File output, Callback cb) {
        Handler main = new Handler(Looper.getMainLooper());
        // Checked before probing, so the metadata reader never sees a missing or empty file.
        if (!input.exists() || input.length() == 0) {
            main.post(() -> cb.onError(input, "Fichier vidéo introuvable ou vide"));
            return;
        }
        long srcBytes = input.length();
        long srcDurationMs = durationMs(input);
        // Average bits per second from bytes and milliseconds: a 6 MiB clip of 3 s gives 6,291,456
        // × 8,000 / 3,000 ≈ 16.8 Mbps, over the 12 Mbps limit, so it is re-encoded despite being
        // under 8 MiB. An unknown duration yields 0, which leaves only the size test.
        long srcBitrate = srcDurationMs > 0
                ? (srcBytes * 8_000L) / srcDurationMs
                : 0;

        // Réencoder si : fichier > 8 Mo OU bitrate source surdimensionné (> 12 Mbps)
        boolean tooBig = srcBytes > COMPRESS_THRESHOLD_BYTES;
        boolean overBitrate = srcBitrate > MAX_SOURCE_BITRATE;
        // Under both limits the input itself is returned and output is never written.
        if (!tooBig && !overBitrate) {
            Log.i(TAG, "Vidéo sous le seuil (" + srcBytes / 1024 + " KB, ~" + srcBitrate / 1_000_000 + " Mbps)"
                    + " — pas de réencodage");
            main.post(() -> cb.onSuccess(input));
            return;
        }
        Log.i(TAG, "Réencodage : " + srcBytes / 1024 / 1024 + " Mo, ~" + srcBitrate / 1_000_000 + " Mbps"
                + " → " + TARGET_MAX_DIMENSION + "p / " + TARGET_VIDEO_BITRATE / 1_000_000 + " Mbps");

        // Posted to the main looper, so the Transformer is built, started and delivers its
        // listener calls on that thread.
        main.post(() -> startTransform(ctx, input, output, cb, main));
    }

    /**
     * Every outcome leads to fallbackCopy except a successful, non-empty export: an empty output,
     * an export error and an exception during setup all do. As a result, cb always ends in either
     * onSuccess or onError.
     */
    private static void startTransform(Context ctx, File input, File output, Callback cb, Handler main) {
        try {
            int[] wh = dimensions(input);
            int srcW = wh[0], srcH = wh[1];

            // Scale proportionnelle : ne jamais agrandir, garder le ratio
            float scale = Math.min(1f, (float) TARGET_MAX_DIMENSION / Math.max(srcW, srcH));
            int outW = makeEven(Math.round(srcW * scale));
            int outH = makeEven(Math.round(srcH * scale));

            List<Effect> videoEffects = new ArrayList<>();
            // At scale 1 no Presentation is added, so small clips keep their resolution and only
            // the bitrate changes.
            if (scale < 1f) {
                // createForWidthAndHeight(width, height, LAYOUT_SCALE_TO_FIT)
                videoEffects.add(Presentation.createForWidthAndHeight(outW, outH, Presentation.LAYOUT_SCALE_TO_FIT));
            }

            // Encoder factory : bitrate cible
            VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder()
                    .setBitrate(TARGET_VIDEO_BITRATE)
                    .build();
            // This encoder factory is the only place where the 4 Mbps target is applied.
            DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(ctx)
                    .setRequestedVideoEncoderSettings(videoSettings)
                    .build();

            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(input));
            // The empty audio processor list means audio is not altered by this step.
            EditedMediaItem editedItem = new EditedMediaItem.Builder(mediaItem)
                    .setEffects(new Effects(new ArrayList<>(), videoEffects))
                    .build();

            final boolean[] done = { false };
            Transformer transformer = new Transformer.Builder(ctx)
                    .setEncoderFactory(encoderFactory)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition comp, ExportResult result) {
                            done[0] = true;
                            // A completed export is still checked for a non-empty file before it
                            // is handed back.
                            if (output.exists() && output.length() > 0) {
                                Log.i(TAG, "Compression OK → " + (output.length() / 1024) + " KB");
                                main.post(() -> cb.onSuccess(output));
                            } else {
                                Log.w(TAG, "Sortie vide après transform — copie du source");
                                fallbackCopy(input, output, cb, main);
                            }
                        }

                        @Override
                        public void onError(Composition comp, ExportResult result, ExportException err) {
                            done[0] = true;
                            Log.e(TAG, "Transform échoué — copie du source", err);
                            fallbackCopy(input, output, cb, main);
                        }
                    })
                    .build();

            // Exports the single edited item to the caller's output path, with results arriving
            // through the listener above.
            transformer.start(editedItem, output.getAbsolutePath());

            // Polling progression (API sync) on the main looper that built the Transformer, the
            // only thread it may be asked from, until a listener call ends the export.
            VideoBaker.pollProgress(transformer, done, cb::onProgress);

        } catch (Exception e) {
            Log.e(TAG, "Erreur démarrage transform — copie du source", e);
            fallbackCopy(input, output, cb, main);
        }
    }

    /**
     * Copie de secours : le fichier source est copié tel quel vers la sortie.
     */
    private static void fallbackCopy(File input, File output, Callback cb, Handler main) {
        // The copy runs on a new thread so the calling thread is not blocked by file I/O. Success
        // reports output, which is then a full-size copy of the source.
        new Thread(() -> {
            try {
                // Any earlier partial export at the same path is removed before copying.
                if (output.exists()) output.delete();
                try (FileInputStream in = new FileInputStream(input);
                     FileOutputStream out = new FileOutputStream(output)) {
                    // Copies in 64 KiB chunks until read returns -1.
                    byte[] buf = new byte[65536];
                    int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                }
                main.post(() -> cb.onSuccess(output));
            } catch (Exception e) {
                Log.e(TAG, "Copie de secours échouée", e);
                main.post(() -> cb.onError(input, "Compression échouée : " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Variante sans contexte : remux sans réencodage si le fichier atteint 8 Mo.
     */
    public static void compress(File input, File output, Callback cb) {
        Handler main = new Handler(Looper.getMainLooper());
        // Unlike the context variant, a null input is also rejected here.
        if (input == null || !input.exists() || input.length() == 0) {
            main.post(() -> cb.onError(input, "Fichier vidéo introuvable ou vide"));
            return;
        }
        // Files strictly below 8 MiB pass through; 8,388,608 bytes or more are remuxed. This
        // variant has no bitrate check.
        if (input.length() < COMPRESS_THRESHOLD_BYTES) {
            main.post(() -> cb.onSuccess(input));
            return;
        }
        // Remux sans réencodage
        new Thread(() -> {
            try {
                passthrough(input, output);
                // If the remux produced nothing, the input is returned instead of an empty output.
                main.post(() -> cb.onSuccess(output.exists() && output.length() > 0 ? output : input));
            } catch (Exception e) {
                Log.e(TAG, "Remux échoué", e);
                // A partial remux is deleted so no broken file is left at output.
                if (output.exists()) output.delete();
                main.post(() -> cb.onError(input, "Compression échouée : " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Remux échantillon par échantillon (sans réencoder).
     */
    private static void passthrough(File input, File output) throws Exception {
        // Only the first video track and the first audio track are kept, and any further tracks
        // are dropped. A file without a video track fails with IllegalStateException.
        MediaExtractor ext = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            ext.setDataSource(input.getAbsolutePath());
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int videoTrack = -1, audioTrack = -1, muxVideo = -1, muxAudio = -1;
            MediaFormat videoFmt = null, audioFmt = null;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                MediaFormat f = ext.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i; videoFmt = f;
                } else if (mime != null && mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = i; audioFmt = f;
                }
            }
            if (videoTrack < 0 || videoFmt == null) throw new IllegalStateException("Aucune piste vidéo");

            // Tracks must be added before muxer.start. muxVideo and muxAudio are the muxer's own
            // indices and can differ from the extractor's.
            muxVideo = muxer.addTrack(videoFmt);
            if (audioFmt != null) muxAudio = muxer.addTrack(audioFmt);
            muxer.start();

            // Each sample is read whole into this buffer: at least 1 MiB, or larger when a track
            // declares a bigger maximum sample size.
            int bufSize = 1 * 1024 * 1024;
            if (videoFmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                bufSize = Math.max(bufSize, videoFmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            if (audioFmt != null && audioFmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                bufSize = Math.max(bufSize, audioFmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            ByteBuffer buf = ByteBuffer.allocate(bufSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Tracks are copied one after the other, all video samples first and then all audio;
            // an audioTrack of -1 is skipped.
            for (int[] track : new int[][]{{videoTrack}, {audioTrack}}) {
                int src = track[0];
                if (src < 0) continue;
                ext.selectTrack(src);
                // Each pass starts from the beginning of its track.
                ext.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                int dst = (src == videoTrack) ? muxVideo : muxAudio;
                while (true) {
                    buf.clear();
                    int sz = ext.readSampleData(buf, 0);
                    // A negative size marks the end of the selected track.
                    if (sz < 0) break;
                    info.offset = 0; info.size = sz;
                    // Timestamps and flags such as key-frame markers are passed through unchanged,
                    // so samples are copied without re-encoding.
                    info.presentationTimeUs = ext.getSampleTime();
                    info.flags = ext.getSampleFlags();
                    muxer.writeSampleData(dst, buf, info);
                    ext.advance();
                }
                // Unselected so the next pass reads only the audio track.
                ext.unselectTrack(src);
            }
        } finally {
            ext.release();
            // stop and release are guarded separately, so a failing stop still lets the muxer be
            // released; the extractor is always released first.
            if (muxer != null) { try { muxer.stop(); } catch (Exception ignored) {} try { muxer.release(); } catch (Exception ignored) {} }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private static long durationMs(File f) {
        // Returns the container duration in milliseconds, or 0 when the key is missing or reading
        // fails; 0 disables the bitrate test in compress.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(f.getAbsolutePath());
            String d = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d != null ? Long.parseLong(d) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { m.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns {width, height} as displayed: a 1920×1080 stream tagged with rotation 90 comes back
     * as 1080×1920. Missing values default to 1280 and 720 separately, and any failure gives
     * 1280×720.
     */
    private static int[] dimensions(File f) {
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(f.getAbsolutePath());
            String w = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int width = w != null ? Integer.parseInt(w) : 1280;
            int height = h != null ? Integer.parseInt(h) : 720;
            String rot = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if ("90".equals(rot) || "270".equals(rot)) return new int[]{height, width};
            return new int[]{width, height};
        } catch (Exception e) {
            return new int[]{1280, 720};
        } finally {
            try { m.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Keeps scaled sizes even by rounding odd values down: 405 becomes 404 and 720 stays 720.
     */
    private static int makeEven(int v) {
        return v % 2 == 0 ? v : v - 1;
    }
}
