/*
 * The app's WebRTC wrapper: one peer connection carrying the microphone and, for video, the
 * camera, drawn into the two SurfaceViewRenderers of the call screen. start builds the factory,
 * the local tracks and the peer connection. createOffer and createAnswer produce the local
 * description, which is set and then handed to the listener (onLocalSdp) so the screen can send it
 * through its own signalling, as it does with every local ICE candidate (onIce). setRemote and
 * addIce apply what the peer sent; candidates that arrive before the remote description are kept
 * and added once it is set. onConnected fires when the peer connection reaches CONNECTED, on
 * WebRTC's signalling thread, so callers post their UI work. The static getters report the ICE
 * set-up for AdminActivity.
 */
package com.privelor.webrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WebRtcCall {
    private static final String TAG = "WebRtcCall";

    /**
     * Receives the local SDP and candidates to send to the peer, and the connected event. All three
     * may be called on WebRTC's signalling thread.
     */
    public interface Listener {
        void onLocalSdp(SessionDescription sdp);
        void onIce(IceCandidate candidate);
        void onConnected();
    }

    /**
     * Several public STUN servers, so that gathering still finds the public address when one of
     * them does not answer.
     */
    private static final String[] STUN_SERVERS = {
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun2.l.google.com:19302",
    };
    /**
     * Candidates keep being gathered after the first round, so a network switch finds new routes,
     * and TCP candidates stay enabled for networks (CGNAT, firewalls) that drop UDP.
     */
    private static final PeerConnection.ContinualGatheringPolicy GATHERING =
            PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    private static final PeerConnection.TcpCandidatePolicy TCP_CANDIDATES =
            PeerConnection.TcpCandidatePolicy.ENABLED;
    /**
     * Counts restartIce calls over the whole process, for AdminActivity.
     */
    private static final AtomicInteger iceRestarts = new AtomicInteger();
    /**
     * PeerConnectionFactory.initialize loads the native library and must run once per process.
     */
    private static boolean initialized;

    private final Context context;
    private Listener listener;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack, remoteVideoTrack;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;
    private SurfaceViewRenderer localView, remoteView;
    /**
     * The tracks draw into these proxies rather than into the views, so swapping the views only
     * changes the proxies' targets.
     */
    private final ProxySink localSink = new ProxySink(), remoteSink = new ProxySink();
    private boolean swapped;
    /**
     * True once this side made an offer; only the offering side makes the new offer that an ICE
     * restart needs.
     */
    private boolean offerer;
    /**
     * Remote candidates received before the remote description is set; WebRTC rejects them until
     * then. Guarded by itself, as they are added from the UI thread and drained on the signalling
     * thread.
     */
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    private boolean remoteSet;

    public WebRtcCall(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds everything for one call. With video the front camera (or the first one) captures
     * 1280x720 at 30 fps into the local view; without video only the microphone is sent. Both
     * views are prepared either way, since the remote side may still send video.
     */
    public void start(Listener l, boolean video, SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        listener = l;
        localView = local;
        remoteView = remote;
        synchronized (WebRtcCall.class) {
            if (!initialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions());
                initialized = true;
            }
        }
        egl = EglBase.create();
        if (localView != null) { localView.init(egl.getEglBaseContext(), null); localView.setMirror(true); }
        if (remoteView != null) remoteView.init(egl.getEglBaseContext(), null);
        localSink.target = localView;
        remoteSink.target = remoteView;

        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();

        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        if (video) startCamera();

        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (String url : STUN_SERVERS) servers.add(PeerConnection.IceServer.builder(url).createIceServer());
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.continualGatheringPolicy = GATHERING;
        config.tcpCandidatePolicy = TCP_CANDIDATES;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        pc = factory.createPeerConnection(config, observer);
        pc.addTrack(audioTrack, Collections.singletonList("stream0"));
        if (localVideoTrack != null) pc.addTrack(localVideoTrack, Collections.singletonList("stream0"));
    }

    /**
     * The video track exists even without a camera, so the offer still carries video; the capture
     * only starts when a camera is found.
     */
    private void startCamera() {
        CameraEnumerator cameras = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
        String chosen = null;
        for (String name : cameras.getDeviceNames()) {
            if (cameras.isFrontFacing(name)) { chosen = name; break; }
            if (chosen == null) chosen = name;
        }
        videoSource = factory.createVideoSource(false);
        localVideoTrack = factory.createVideoTrack("video0", videoSource);
        localVideoTrack.addSink(localSink);
        if (chosen == null) return;
        capturer = cameras.createCapturer(chosen, null);
        textureHelper = SurfaceTextureHelper.create("CaptureThread", egl.getEglBaseContext());
        capturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
        capturer.startCapture(1280, 720, 30);
    }

    public void createOffer() {
        offerer = true;
        pc.createOffer(new SdpCallbacks() {
            @Override public void onCreateSuccess(SessionDescription sdp) { setLocal(sdp); }
        }, receiveConstraints());
    }

    public void createAnswer() {
        pc.createAnswer(new SdpCallbacks() {
            @Override public void onCreateSuccess(SessionDescription sdp) { setLocal(sdp); }
        }, receiveConstraints());
    }

    /**
     * The description is handed to the listener only once it is set, so the peer never receives
     * one that this side refused.
     */
    private void setLocal(SessionDescription sdp) {
        pc.setLocalDescription(new SdpCallbacks() {
            @Override public void onSetSuccess() { if (listener != null) listener.onLocalSdp(sdp); }
        }, sdp);
    }

    public void setRemote(SessionDescription sdp) {
        pc.setRemoteDescription(new SdpCallbacks() {
            @Override public void onSetSuccess() {
                List<IceCandidate> early;
                synchronized (pendingIce) {
                    remoteSet = true;
                    early = new ArrayList<>(pendingIce);
                    pendingIce.clear();
                }
                for (IceCandidate c : early) pc.addIceCandidate(c);
            }
        }, sdp);
    }

    public void addIce(IceCandidate candidate) {
        synchronized (pendingIce) {
            if (!remoteSet) { pendingIce.add(candidate); return; }
        }
        pc.addIceCandidate(candidate);
    }

    public void setMuted(boolean muted) {
        if (audioTrack != null) audioTrack.setEnabled(!muted);
    }

    public void setCamEnabled(boolean on) {
        if (localVideoTrack != null) localVideoTrack.setEnabled(on);
    }

    public void switchCamera() {
        if (capturer != null) capturer.switchCamera(null);
    }

    /**
     * Exchanges which view shows which stream. The local picture stays mirrored wherever it is
     * drawn.
     */
    public void swapVideoSinks() {
        swapped = !swapped;
        localSink.target = swapped ? remoteView : localView;
        remoteSink.target = swapped ? localView : remoteView;
        if (localView != null) localView.setMirror(!swapped);
        if (remoteView != null) remoteView.setMirror(swapped);
    }

    public boolean isSwapped() {
        return swapped;
    }

    /**
     * Asks for new ICE credentials after a network change. The offering side sends the new offer
     * at once; the other side answers it as usual.
     */
    public void restartIce() {
        if (pc == null) return;
        pc.restartIce();
        iceRestarts.incrementAndGet();
        if (offerer) createOffer();
    }

    /**
     * Stops the capture and frees the connection, the sources, the views and the factory, in that
     * order. The object cannot be started again.
     */
    public void close() {
        if (capturer != null) {
            try { capturer.stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            capturer.dispose();
            capturer = null;
        }
        if (pc != null) { pc.dispose(); pc = null; }
        if (audioSource != null) { audioSource.dispose(); audioSource = null; }
        if (videoSource != null) { videoSource.dispose(); videoSource = null; }
        if (textureHelper != null) { textureHelper.dispose(); textureHelper = null; }
        localSink.target = null;
        remoteSink.target = null;
        if (localView != null) localView.release();
        if (remoteView != null) remoteView.release();
        if (factory != null) { factory.dispose(); factory = null; }
        if (egl != null) { egl.release(); egl = null; }
    }

    public static String getContinualGatheringPolicyName() { return GATHERING.name(); }

    public static String getTcpCandidatePolicyName() { return TCP_CANDIDATES.name(); }

    public static int getStunServersCount() { return STUN_SERVERS.length; }

    public static int getIceRestartCount() { return iceRestarts.get(); }

    /**
     * Both sides always offer to receive audio and video, so a voice side still gets the peer's
     * camera when it has one.
     */
    private static MediaConstraints receiveConstraints() {
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return c;
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override public void onIceCandidate(IceCandidate candidate) { if (listener != null) listener.onIce(candidate); }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            if (state == PeerConnection.PeerConnectionState.CONNECTED && listener != null) listener.onConnected();
        }
        /**
         * The peer's video track is drawn through the remote proxy as soon as it is announced.
         */
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                remoteVideoTrack = (VideoTrack) track;
                remoteVideoTrack.addSink(remoteSink);
            }
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {}
        @Override public void onRenegotiationNeeded() {}
    };

    /**
     * SdpObserver with nothing to do by default; failures are only logged, as the callers have no
     * error path for them.
     */
    private abstract static class SdpCallbacks implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { Log.w(TAG, "create SDP: " + error); }
        @Override public void onSetFailure(String error) { Log.w(TAG, "set SDP: " + error); }
    }

    /**
     * Forwards frames to whichever view it currently targets; frames arrive on WebRTC's threads.
     */
    private static final class ProxySink implements VideoSink {
        volatile VideoSink target;

        @Override public void onFrame(VideoFrame frame) {
            VideoSink t = target;
            if (t != null) t.onFrame(frame);
        }
    }
}
