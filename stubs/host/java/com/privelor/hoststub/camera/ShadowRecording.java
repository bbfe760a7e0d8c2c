/*
 * Stand-in for a running CameraX video recording, for the host (Robolectric) tests only: the
 * clip is written when the recording stops, one scene frame per 100 ms recorded, and the Start
 * and Finalize events reach the app's listener on its executor. See StandInCamera.
 */
package com.privelor.hoststub.camera;

import android.net.Uri;
import android.os.SystemClock;

import androidx.camera.video.AudioStats;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.Recording;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.concurrent.Executor;

@Implements(value = Recording.class, isInAndroidSdk = false)
public class ShadowRecording {

    private OutputOptions options;
    private boolean audio;
    private Executor executor;
    private Consumer<VideoRecordEvent> listener;
    private long startedAt;
    private boolean stopped;

    static void started(Recording r, OutputOptions options, boolean audio, Executor executor, Consumer<VideoRecordEvent> listener) {
        ShadowRecording s = Shadow.extract(r);
        s.options = options;
        s.audio = audio;
        s.executor = executor;
        s.listener = listener;
        s.startedAt = SystemClock.uptimeMillis();
        VideoRecordEvent start = ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, "start",
                ClassParameter.from(OutputOptions.class, options), ClassParameter.from(RecordingStats.class, s.stats(0, 0)));
        executor.execute(() -> listener.accept(start));
    }

    @Implementation
    protected void stop() {
        if (stopped || listener == null) return;
        stopped = true;
        File f = ((FileOutputOptions) options).getFile();
        long nanos = (SystemClock.uptimeMillis() - startedAt) * 1_000_000L;
        VideoRecordEvent done;
        try {
            long bytes = StandInCamera.writeClip(f, startedAt);
            done = ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, "finalize",
                    ClassParameter.from(OutputOptions.class, options),
                    ClassParameter.from(RecordingStats.class, stats(nanos, bytes)),
                    ClassParameter.from(OutputResults.class, outputResults(Uri.fromFile(f))));
        } catch (Exception e) {
            done = ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, "finalizeWithError",
                    ClassParameter.from(OutputOptions.class, options),
                    ClassParameter.from(RecordingStats.class, stats(nanos, 0)),
                    ClassParameter.from(OutputResults.class, outputResults(Uri.EMPTY)),
                    ClassParameter.from(int.class, VideoRecordEvent.Finalize.ERROR_UNKNOWN),
                    ClassParameter.from(Throwable.class, e));
        }
        final VideoRecordEvent event = done;
        executor.execute(() -> listener.accept(event));
    }

    @Implementation
    protected void close() {
        stop();
    }

    private RecordingStats stats(long nanos, long bytes) {
        AudioStats a = ReflectionHelpers.callStaticMethod(AudioStats.class, "of",
                ClassParameter.from(int.class, audio ? AudioStats.AUDIO_STATE_ACTIVE : AudioStats.AUDIO_STATE_DISABLED),
                ClassParameter.from(Throwable.class, null), ClassParameter.from(double.class, 0d), ClassParameter.from(long.class, 0L));
        return ReflectionHelpers.callStaticMethod(RecordingStats.class, "of",
                ClassParameter.from(long.class, nanos), ClassParameter.from(long.class, bytes), ClassParameter.from(AudioStats.class, a));
    }

    private static OutputResults outputResults(Uri uri) {
        return ReflectionHelpers.callStaticMethod(OutputResults.class, "of", ClassParameter.from(Uri.class, uri));
    }
}
