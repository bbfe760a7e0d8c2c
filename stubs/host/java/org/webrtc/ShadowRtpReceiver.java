/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * RtpReceiver holding the remote track ShadowPeerConnection announces with onAddTrack.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RtpReceiver.class)
public class ShadowRtpReceiver {
    MediaStreamTrack track;

    @Implementation
    protected void __constructor__(long nativeRtpReceiver) {}

    @Implementation
    protected MediaStreamTrack track() { return track; }
}
