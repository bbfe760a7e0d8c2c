/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * RtpSender with no native sender behind it, so that addTrack can return one.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RtpSender.class)
public class ShadowRtpSender {
    @Implementation
    protected void __constructor__(long nativeRtpSender) {}
}
