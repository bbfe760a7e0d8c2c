/*
 * Copies every track of a video into an MP4 between two millisecond positions, passing compressed
 * samples straight from extractor to muxer. All tracks are registered before the muxer starts;
 * then each track is read alone, from the sync sample before the start up to the end position,
 * with its times rebased to zero, and the outcome goes to the Callback.
 */
package com.privelor.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Découpe une vidéo entre deux positions de lecture sans ré-encodage,
 * au moyen de {@link MediaExtractor} + {@link MediaMuxer}. Les timestamps de
 * chaque piste sont ré-indexés pour commencer à 0. Toutes les pistes de la
 * source sont copiées dans un fichier MP4.
 */
public final class VideoTrimUtil {

    private static final String TAG = "VideoTrimUtil";
    /**
     * One reusable buffer of 1,048,576 bytes receives each sample at offset 0.
     */
    private static final int BUFFER_SIZE = 1 << 20; // 1 Mo

    private VideoTrimUtil() {}

    public interface Callback {
        void onSuccess(File trimmed);
        void onError(String message);
    }

    /** Lance la découpe sur le thread courant. */
    public static void trim(File source, File dest, long startMs, long endMs, Callback cb) {
        if (source == null || !source.exists()) { cb.onError("Fichier source introuvable"); return; }
        if (endMs <= startMs) { cb.onError("La fin doit être supérieure au début"); return; }

        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int trackCount = extractor.getTrackCount();
            muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Index i holds the muxer track for extractor track i; every addTrack has to come
            // before muxer.start().
            int[] muxTrack = new int[trackCount];
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                muxTrack[i] = muxer.addTrack(format);
            }
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Earliest sync position over all tracks, shared as time base so tracks stay aligned.
            long baseUs = startMs * 1000L;
            for (int i = 0; i < trackCount; i++) {
                extractor.selectTrack(i);
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long seekUs = extractor.getSampleTime();
                if (seekUs >= 0) baseUs = Math.min(baseUs, seekUs);
                extractor.unselectTrack(i);
            }

            for (int i = 0; i < trackCount; i++) {
                extractor.selectTrack(i);
                // Times become microseconds, e.g. startMs 1500 gives 1,500,000; the seek may land
                // on an earlier sync sample, which is kept so the track starts on a decodable frame.
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long startUs = startMs * 1000L;
                long endUs = endMs * 1000L;
                long firstSampleUs = -1;

                while (true) {
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) break;
                    long sampleUs = extractor.getSampleTime();
                    // A sample exactly at endUs is still written; the first one after it ends this
                    // track.
                    if (sampleUs > endUs) break;
                    if (firstSampleUs >= 0 || sampleUs >= startUs
                            || (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        if (firstSampleUs < 0) firstSampleUs = sampleUs;
                        info.offset = 0;
                        info.size = size;
                        info.flags = extractor.getSampleFlags();
                        // Rebased on the shared base, so with a base of 2,033,000 µs samples at
                        // 2,033,000 and 2,066,000 µs are written at 0 and 33,000.
                        info.presentationTimeUs = Math.max(0L, sampleUs - baseUs);
                        muxer.writeSampleData(muxTrack[i], buffer, info);
                    }
                    extractor.advance();
                }
                // Unselecting keeps the next pass reading only its own track.
                extractor.unselectTrack(i);
            }
            muxer.stop();
            cb.onSuccess(dest);
        } catch (Exception e) {
            Log.e(TAG, "Erreur trim vidéo", e);
            // Removes a partly written output before reporting the error.
            if (dest.exists()) //noinspection ResultOfMethodCallIgnored
                dest.delete();
            cb.onError("Erreur lors de la découpe: " + e.getMessage());
        } finally {
            extractor.release();
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignored) {}
            }
        }
    }
}
