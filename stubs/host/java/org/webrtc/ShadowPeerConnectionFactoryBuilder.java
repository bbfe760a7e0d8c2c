/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * PeerConnectionFactory.Builder whose createPeerConnectionFactory makes a factory without native
 * code, keeping the video encoder and decoder factories the app set. Like the real one it refuses
 * to run before PeerConnectionFactory.initialize.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(PeerConnectionFactory.Builder.class)
public class ShadowPeerConnectionFactoryBuilder {
    @RealObject private PeerConnectionFactory.Builder real;

    @Implementation
    protected PeerConnectionFactory createPeerConnectionFactory() {
        if (!ShadowPeerConnectionFactory.initialized) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
        }
        PeerConnectionFactory factory = new PeerConnectionFactory(ShadowPeerConnectionFactory.nextHandle());
        ShadowPeerConnectionFactory s = Shadow.extract(factory);
        s.encoderFactory = ReflectionHelpers.getField(real, "videoEncoderFactory");
        s.decoderFactory = ReflectionHelpers.getField(real, "videoDecoderFactory");
        return factory;
    }
}
