/*
 * Stand-in for starting a CameraX video recording, for the host (Robolectric) tests only: start
 * hands back a Recording that ShadowRecording runs against StandInCamera. See StandInCamera.
 */
package com.privelor.hoststub.camera;

import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

@Implements(value = PendingRecording.class, isInAndroidSdk = false)
public class ShadowPendingRecording {

    private static long nextId = 1;

    @RealObject private PendingRecording real;

    @Implementation
    protected Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        Recording r = ReflectionHelpers.callStaticMethod(Recording.class, "from",
                ClassParameter.from(PendingRecording.class, real), ClassParameter.from(long.class, nextId++));
        ShadowRecording.started(r, real.getOutputOptions(), real.isAudioEnabled(), executor, listener);
        return r;
    }
}
