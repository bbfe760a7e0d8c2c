/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * MediaStreamTrack keeping the id, kind and enabled flag that the native track holds (the SDP of
 * ShadowPeerConnection reads them). A disposed track refuses further use, as the real one does.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStreamTrack.class)
public class ShadowMediaStreamTrack {
    String id, kind;
    private boolean enabled = true, disposed;

    void init(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    @Implementation
    protected boolean setEnabled(boolean enable) {
        checkExists();
        enabled = enable;
        return true;
    }

    @Implementation
    protected void dispose() {
        checkExists();
        disposed = true;
    }

    void checkExists() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
