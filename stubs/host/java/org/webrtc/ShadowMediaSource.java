/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * MediaSource (audio and video sources) whose dispose ends the source instead of releasing a
 * native reference; a second dispose fails, as it does natively.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaSource.class)
public class ShadowMediaSource {
    private boolean disposed;

    @Implementation
    protected void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
    }
}
