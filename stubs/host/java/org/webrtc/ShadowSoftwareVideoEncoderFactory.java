/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * SoftwareVideoEncoderFactory with no native factory. It reports the codecs WebRTC's software
 * encoders (libvpx, libaom) provide, which the offers of ShadowPeerConnection then list.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

@Implements(SoftwareVideoEncoderFactory.class)
public class ShadowSoftwareVideoEncoderFactory {
    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{
                new VideoCodecInfo("VP8", Collections.emptyMap(), Collections.emptyList()),
                new VideoCodecInfo("VP9", Collections.emptyMap(), Collections.emptyList()),
                new VideoCodecInfo("AV1", Collections.emptyMap(), Collections.emptyList()),
        };
    }
}
