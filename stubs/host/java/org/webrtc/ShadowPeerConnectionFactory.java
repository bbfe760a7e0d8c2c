/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * PeerConnectionFactory. initialize records that it ran (there is no native library to load), and
 * the factory hands out connections, sources and tracks whose state lives in the other shadows of
 * this package. Each factory has one "signaling" thread, like the native one, on which the
 * connections it made run their work and call their observers. The video codecs a connection
 * offers come from the encoder factory the app passed to the builder.
 * Enable with all the shadows of this package (see robolectric.properties).
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PeerConnectionFactory.class)
public class ShadowPeerConnectionFactory {
    /** Like the native library, initialization lasts for the whole process. */
    static volatile boolean initialized;
    /** Stands for the native pointers; never 0, which the Java wrappers refuse. */
    private static final AtomicLong handles = new AtomicLong(1);

    VideoEncoderFactory encoderFactory;
    VideoDecoderFactory decoderFactory;
    volatile Thread signalingThread;
    ExecutorService signaling;
    private boolean disposed;

    static long nextHandle() {
        return handles.getAndIncrement();
    }

    @Implementation
    protected static void initialize(PeerConnectionFactory.InitializationOptions options) {
        ContextUtils.initialize(options.applicationContext);
        initialized = true;
    }

    @Implementation
    protected void __constructor__(long nativeFactory) {
        signaling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            signalingThread = t;
            return t;
        });
    }

    @Implementation
    protected PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        checkNotDisposed();
        PeerConnection pc = new PeerConnection(nextHandle());
        ShadowPeerConnection s = Shadow.extract(pc);
        s.attach(this, config, observer);
        return pc;
    }

    @Implementation
    protected AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(nextHandle());
    }

    @Implementation
    protected AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        AudioTrack track = new AudioTrack(nextHandle());
        ((ShadowMediaStreamTrack) Shadow.extract(track)).init(id, MediaStreamTrack.AUDIO_TRACK_KIND);
        return track;
    }

    @Implementation
    protected VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(nextHandle());
    }

    @Implementation
    protected VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(nextHandle());
        ((ShadowMediaStreamTrack) Shadow.extract(track)).init(id, MediaStreamTrack.VIDEO_TRACK_KIND);
        return track;
    }

    @Implementation
    protected void dispose() {
        checkNotDisposed();
        disposed = true;
        signaling.shutdown();
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
