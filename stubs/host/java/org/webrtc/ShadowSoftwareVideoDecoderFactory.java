/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * SoftwareVideoDecoderFactory with no native factory (the app only constructs it, through
 * DefaultVideoDecoderFactory).
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoftwareVideoDecoderFactory.class)
public class ShadowSoftwareVideoDecoderFactory {
    @Implementation
    protected void __constructor__() {}
}
