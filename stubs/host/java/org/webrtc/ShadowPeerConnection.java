/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * PeerConnection that does the offer/answer and ICE bookkeeping in plain Java.
 * - createOffer and createAnswer write real SDP text: one BUNDLEd m-section per media kind (sent
 *   tracks and OfferToReceive* constraints for an offer, the offer's sections for an answer), with
 *   this connection's ICE credentials, DTLS fingerprint, direction, msid and codecs (the built-in
 *   audio codecs, and the video codecs of the app's encoder factory; an answer keeps the offered
 *   codecs it also has).
 * - setLocalDescription and setRemoteDescription follow the signalling states and refuse what
 *   WebRTC refuses (wrong state, missing ICE credentials or fingerprint, an answer whose m-lines do
 *   not match the offer). A remote section that sends a track announces it with onAddTrack.
 * - Setting a local description gathers host candidates: one UDP port bound on each IPv4 address
 *   of the machine, sent one by one through onIceCandidate.
 * - A remote candidate is accepted only once a remote description is set, when it parses and its
 *   ufrag (if given) is the remote one. The connection becomes CONNECTED once both descriptions
 *   are set, the signalling state is stable and at least one remote candidate was added.
 * - restartIce takes new ICE credentials; a remote offer with new credentials makes this side
 *   answer with new ones too.
 * Work and observer calls run on the factory's signalling thread, as with the native engine.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Keeps all session state in Java fields that are changed only on the factory's single signalling
 * thread: call() runs a step there and makes the caller wait, while post() queues one, so
 * observers get events in queue order. Unlike the native engine, no STUN checks or DTLS handshake
 * ever run, and the UDP sockets bound while gathering are never read. A connection reports
 * CONNECTED as soon as one remote candidate is accepted, with no packets exchanged.
 */
@Implements(PeerConnection.class)
public class ShadowPeerConnection {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** The codecs of WebRTC's built-in audio encoder factory, with their usual payload types. */
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2"}, {"9", "G722/8000"}, {"0", "PCMU/8000"}, {"8", "PCMA/8000"}};

    /** One m-section of the session, in SDP order. */
    private static final class Section {
        final String mid, kind;
        Section(String mid, String kind) { this.mid = mid; this.kind = kind; }
    }

    /** What this engine reads from one m-section of a description. */
    private static final class Media {
        String kind, mid, direction = "sendrecv", ufrag, pwd, fingerprint, streamId, trackId;
        final List<String[]> codecs = new ArrayList<>();
    }

    private ShadowPeerConnectionFactory factory;
    private PeerConnection.RTCConfiguration config;
    private PeerConnection.Observer observer;

    private final List<Section> sections = new ArrayList<>();
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final Map<MediaStreamTrack, List<String>> streamIds = new HashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private final List<DatagramSocket> ports = new ArrayList<>();

    private PeerConnection.SignalingState signalingState = PeerConnection.SignalingState.STABLE;
    private SessionDescription localDescription, remoteDescription;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private final String fingerprint = newFingerprint();
    private String ufrag = randomIce(4), pwd = randomIce(24);
    private String gatheredUfrag, remoteUfrag;
    private boolean connected, closed;

    void attach(ShadowPeerConnectionFactory factory, PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    @Implementation
    protected RtpSender addTrack(MediaStreamTrack track, List<String> ids) {
        return call(() -> {
            if (closed || localTracks.contains(track)) throw new IllegalStateException("C++ addTrack failed.");
            localTracks.add(track);
            streamIds.put(track, new ArrayList<>(ids));
            RtpSender sender = new RtpSender(ShadowPeerConnectionFactory.nextHandle());
            post(observer::onRenegotiationNeeded);
            return sender;
        });
    }

    @Implementation
    protected void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) { sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
            for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                String receive = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
                if ((localTrack(kind) != null || wants(constraints, receive)) && section(kind) == null) {
                    sections.add(new Section(String.valueOf(sections.size()), kind));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(SessionDescription.Type.OFFER, null)));
        });
    }

    @Implementation
    protected void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) { sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed."); return; }
            if (signalingState != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
                return;
            }
            List<Media> offer = parse(remoteDescription.description);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(SessionDescription.Type.ANSWER, offer)));
        });
    }

    @Implementation
    protected void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String what = "Failed to set local " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) { sdpObserver.onSetFailure(what + "Called when PeerConnection is closed."); return; }
            List<Media> media;
            try { media = parse(sdp.description); } catch (IllegalArgumentException e) { sdpObserver.onSetFailure(what + e.getMessage()); return; }
            if (!ufrag.equals(media.get(0).ufrag)) { sdpObserver.onSetFailure(what + "ICE credentials are not this connection's."); return; }
            PeerConnection.SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == PeerConnection.SignalingState.STABLE
                    || signalingState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)) {
                next = PeerConnection.SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                next = PeerConnection.SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure(what + "Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeState(next);
            sdpObserver.onSetSuccess();
            gather();
            checkConnected();
        });
    }

    @Implementation
    protected void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String what = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) { sdpObserver.onSetFailure(what + "Called when PeerConnection is closed."); return; }
            List<Media> media;
            try { media = parse(sdp.description); } catch (IllegalArgumentException e) { sdpObserver.onSetFailure(what + e.getMessage()); return; }
            String newUfrag = media.get(0).ufrag;
            PeerConnection.SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == PeerConnection.SignalingState.STABLE
                    || signalingState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER)) {
                // The peer restarted ICE: this side's answer takes new credentials as well.
                if (remoteUfrag != null && !remoteUfrag.equals(newUfrag)) { ufrag = randomIce(4); pwd = randomIce(24); }
                sections.clear();
                for (Media m : media) sections.add(new Section(m.mid, m.kind));
                next = PeerConnection.SignalingState.HAVE_REMOTE_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                boolean same = media.size() == sections.size();
                for (int i = 0; same && i < media.size(); i++) {
                    same = media.get(i).mid.equals(sections.get(i).mid) && media.get(i).kind.equals(sections.get(i).kind);
                }
                if (!same) { sdpObserver.onSetFailure(what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer."); return; }
                next = PeerConnection.SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure(what + "Called in wrong state: " + signalingState);
                return;
            }
            if (!newUfrag.equals(remoteUfrag)) { remoteUfrag = newUfrag; remoteCandidates.clear(); }
            remoteDescription = sdp;
            changeState(next);
            for (Media m : media) {
                boolean sends = m.direction.equals("sendrecv") || m.direction.equals("sendonly");
                if (sends && m.trackId != null && !remoteTracks.containsKey(m.mid)) announceRemoteTrack(m);
            }
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    @Implementation
    protected boolean addIceCandidate(IceCandidate candidate) {
        return call(() -> {
            if (closed || remoteDescription == null || !acceptable(candidate)) return false;
            remoteCandidates.add(candidate.sdp);
            post(this::checkConnected);
            return true;
        });
    }

    @Implementation
    protected void restartIce() {
        post(() -> {
            if (closed) return;
            ufrag = randomIce(4);
            pwd = randomIce(24);
            observer.onRenegotiationNeeded();
        });
    }

    @Implementation
    protected void close() {
        call(() -> {
            if (closed) return null;
            closed = true;
            for (DatagramSocket s : ports) s.close();
            ports.clear();
            changeState(PeerConnection.SignalingState.CLOSED);
            observer.onIceConnectionChange(PeerConnection.IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnection.PeerConnectionState.CLOSED);
            return null;
        });
    }

    /**
     * Unlike PeerConnection.dispose in the library, which also disposes the connection's senders,
     * receivers and transceivers and frees the native object, this only closes the connection; the
     * RtpSender objects returned by addTrack are left as they were.
     */
    @Implementation
    protected void dispose() {
        close();
    }

    // ---- the engine, always on the signalling thread

    private void changeState(PeerConnection.SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void checkConnected() {
        if (connected || closed || localDescription == null || remoteDescription == null
                || signalingState != PeerConnection.SignalingState.STABLE || remoteCandidates.isEmpty()) return;
        connected = true;
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
    }

    /** Gathers once per set of ICE credentials; with BUNDLE every candidate belongs to the first section. */
    private void gather() {
        if (ufrag.equals(gatheredUfrag) || sections.isEmpty()) return;
        gatheredUfrag = ufrag;
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING);
        List<InetAddress> addresses = hostAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            InetAddress a = addresses.get(i);
            DatagramSocket socket;
            try { socket = new DatagramSocket(0, a); } catch (SocketException e) { continue; }
            ports.add(socket);
            long priority = (126L << 24) | ((65535L - i) << 8) | 255L;
            String foundation = Integer.toUnsignedString(("host" + a.getHostAddress() + "udp").hashCode());
            String line = "candidate:" + foundation + " 1 udp " + priority + " " + a.getHostAddress() + " " + socket.getLocalPort()
                    + " typ host generation 0 ufrag " + ufrag + " network-id " + (i + 1);
            observer.onIceCandidate(new IceCandidate(sections.get(0).mid, 0, line));
        }
        if (config.continualGatheringPolicy != PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
        }
    }

    private boolean acceptable(IceCandidate c) {
        boolean knownSection = false;
        for (int i = 0; i < sections.size(); i++) {
            if (c.sdpMid != null && !c.sdpMid.isEmpty() ? sections.get(i).mid.equals(c.sdpMid) : i == c.sdpMLineIndex) knownSection = true;
        }
        if (!knownSection || c.sdp == null) return false;
        String[] f = c.sdp.trim().split(" ");
        if (f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) return false;
        if (!f[2].equalsIgnoreCase("udp") && !f[2].equalsIgnoreCase("tcp")) return false;
        try {
            int port = Integer.parseInt(f[5]);
            if (port < 0 || port > 65535 || Integer.parseInt(f[1]) < 1) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        for (int i = 8; i + 1 < f.length; i += 2) {
            if (f[i].equals("ufrag") && !f[i + 1].equals(remoteUfrag)) return false;
        }
        return true;
    }

    private void announceRemoteTrack(Media m) {
        boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(m.kind);
        MediaStreamTrack track = video ? new VideoTrack(ShadowPeerConnectionFactory.nextHandle())
                : new AudioTrack(ShadowPeerConnectionFactory.nextHandle());
        ((ShadowMediaStreamTrack) Shadow.extract(track)).init(m.trackId, m.kind);
        RtpReceiver receiver = new RtpReceiver(ShadowPeerConnectionFactory.nextHandle());
        ShadowRtpReceiver r = Shadow.extract(receiver);
        r.track = track;
        MediaStream stream = new MediaStream(ShadowPeerConnectionFactory.nextHandle());
        if (video) stream.videoTracks.add((VideoTrack) track); else stream.audioTracks.add((AudioTrack) track);
        remoteTracks.put(m.mid, track);
        observer.onAddTrack(receiver, new MediaStream[]{stream});
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStreamTrack t : localTracks) {
            if (kind.equals(((ShadowMediaStreamTrack) Shadow.extract(t)).kind)) return t;
        }
        return null;
    }

    private Section section(String kind) {
        for (Section s : sections) if (s.kind.equals(kind)) return s;
        return null;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        List<MediaConstraints.KeyValuePair> all = new ArrayList<>(constraints.mandatory);
        all.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair p : all) if (p.getKey().equals(key) && p.getValue().equals("true")) return true;
        return false;
    }

    /** {payload type, rtpmap} of what this side can send for a kind. */
    private List<String[]> ourCodecs(String kind) {
        List<String[]> out = new ArrayList<>();
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            Collections.addAll(out, AUDIO_CODECS);
        } else if (factory.encoderFactory != null) {
            Set<String> names = new LinkedHashSet<>();
            // Video codecs are deduplicated by encoder name and written without fmtp lines, so
            // encoder entries that differ only in their parameters, such as several H264 profiles,
            // become a single payload type. The native engine lists each entry with its fmtp and
            // also adds rtx, red and ulpfec payloads; offers made here have none of these.
            for (VideoCodecInfo info : factory.encoderFactory.getSupportedCodecs()) names.add(info.name);
            int pt = 96;
            for (String name : names) out.add(new String[]{String.valueOf(pt++), name + "/90000"});
        }
        return out;
    }

    private String write(SessionDescription.Type type, List<Media> offer) {
        StringBuilder b = new StringBuilder();
        line(b, "v=0");
        line(b, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1");
        line(b, "s=-");
        line(b, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) bundle.append(' ').append(s.mid);
        line(b, bundle.toString());
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            MediaStreamTrack track = localTrack(s.kind);
            List<String[]> codecs;
            String direction;
            if (type == SessionDescription.Type.OFFER) {
                codecs = ourCodecs(s.kind);
                direction = track != null ? "sendrecv" : "recvonly";
            } else {
                codecs = new ArrayList<>();
                for (String[] offered : offer.get(i).codecs) {
                    for (String[] ours : ourCodecs(s.kind)) {
                        if (encodingName(offered[1]).equalsIgnoreCase(encodingName(ours[1]))) { codecs.add(offered); break; }
                    }
                }
                direction = answerDirection(offer.get(i).direction, track != null);
            }
            if (codecs.isEmpty()) direction = "inactive";
            StringBuilder pts = new StringBuilder();
            for (String[] c : codecs) pts.append(' ').append(c[0]);
            // Unlike native SDP, sections carry no rtcp-fb, extmap, fmtp or ssrc lines. parse()
            // likewise skips those attributes in remote descriptions, so a native-made offer is
            // read only for its kind, mid, credentials, fingerprint, direction, msid and rtpmap
            // lines.
            line(b, "m=" + s.kind + (codecs.isEmpty() ? " 0" : " 9") + " UDP/TLS/RTP/SAVPF" + (codecs.isEmpty() ? " 0" : pts.toString()));
            line(b, "c=IN IP4 0.0.0.0");
            line(b, "a=rtcp:9 IN IP4 0.0.0.0");
            line(b, "a=ice-ufrag:" + ufrag);
            line(b, "a=ice-pwd:" + pwd);
            line(b, "a=ice-options:trickle");
            line(b, "a=fingerprint:sha-256 " + fingerprint);
            line(b, "a=setup:" + (type == SessionDescription.Type.OFFER ? "actpass" : "active"));
            line(b, "a=mid:" + s.mid);
            line(b, "a=" + direction);
            if (track != null && direction.startsWith("send")) {
                line(b, "a=msid:" + streamIds.get(track).get(0) + " " + ((ShadowMediaStreamTrack) Shadow.extract(track)).id);
            }
            line(b, "a=rtcp-mux");
            for (String[] c : codecs) line(b, "a=rtpmap:" + c[0] + " " + c[1]);
        }
        return b.toString();
    }

    private static String answerDirection(String offered, boolean haveTrack) {
        switch (offered) {
            case "sendrecv": return haveTrack ? "sendrecv" : "recvonly";
            case "sendonly": return "recvonly";
            case "recvonly": return haveTrack ? "sendonly" : "inactive";
            default: return "inactive";
        }
    }

    /** Reads a description; refuses one without a version line, m-sections, mids, ICE credentials or fingerprint. */
    private static List<Media> parse(String sdp) {
        if (sdp == null) throw new IllegalArgumentException("SessionDescription is NULL.");
        String ufrag = null, pwd = null, fingerprint = null;
        boolean version = false;
        List<Media> media = new ArrayList<>();
        Media cur = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.equals("v=0")) { version = true; continue; }
            if (line.startsWith("m=")) {
                cur = new Media();
                cur.kind = line.substring(2).split(" ")[0];
                media.add(cur);
                continue;
            }
            if (!line.startsWith("a=")) continue;
            String attr = line.substring(2), value = "";
            int colon = attr.indexOf(':');
            if (colon >= 0) { value = attr.substring(colon + 1); attr = attr.substring(0, colon); }
            switch (attr) {
                case "ice-ufrag": if (cur == null) ufrag = value; else cur.ufrag = value; break;
                case "ice-pwd": if (cur == null) pwd = value; else cur.pwd = value; break;
                case "fingerprint": if (cur == null) fingerprint = value; else cur.fingerprint = value; break;
                case "mid": if (cur != null) cur.mid = value; break;
                case "sendrecv": case "sendonly": case "recvonly": case "inactive": if (cur != null) cur.direction = attr; break;
                case "msid":
                    if (cur != null) { String[] p = value.split(" "); cur.streamId = p[0]; cur.trackId = p.length > 1 ? p[1] : null; }
                    break;
                case "rtpmap":
                    int sp = value.indexOf(' ');
                    if (cur != null && sp > 0) cur.codecs.add(new String[]{value.substring(0, sp), value.substring(sp + 1)});
                    break;
                default: break;
            }
        }
        if (!version) throw new IllegalArgumentException("Expect line: v=");
        if (media.isEmpty()) throw new IllegalArgumentException("No media section.");
        for (Media m : media) {
            if (m.ufrag == null) m.ufrag = ufrag;
            if (m.pwd == null) m.pwd = pwd;
            if (m.fingerprint == null) m.fingerprint = fingerprint;
            if (m.mid == null) throw new IllegalArgumentException("A media section has no mid.");
            if (m.ufrag == null || m.pwd == null) throw new IllegalArgumentException("Session has no ICE credentials in m=" + m.kind + ".");
            if (m.fingerprint == null) throw new IllegalArgumentException("Called with SDP without DTLS fingerprint.");
        }
        return media;
    }

    private static String encodingName(String rtpmap) {
        int slash = rtpmap.indexOf('/');
        return slash < 0 ? rtpmap : rtpmap.substring(0, slash);
    }

    private static void line(StringBuilder b, String line) {
        b.append(line).append("\r\n");
    }

    private static List<InetAddress> hostAddresses() {
        List<InetAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) if (a instanceof Inet4Address) out.add(a);
            }
        } catch (SocketException ignored) {
            // no interface list: the loopback address below still gives one candidate
        }
        if (out.isEmpty()) out.add(InetAddress.getLoopbackAddress());
        return out;
    }

    private static String randomIce(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        return b.toString();
    }

    /** SHA-256 of fresh random key material, written as WebRTC writes DTLS fingerprints. */
    private static String newFingerprint() {
        // The digest covers random bytes rather than a DTLS certificate, as the native fingerprint
        // does; nothing here ever checks it against a handshake.
        byte[] key = new byte[64];
        RANDOM.nextBytes(key);
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(key)) {
                if (b.length() > 0) b.append(':');
                b.append(String.format(Locale.ROOT, "%02X", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(Runnable r) {
        if (!factory.signaling.isShutdown()) factory.signaling.execute(r);
    }

    /** Runs on the signalling thread and waits, as the native proxies do. */
    private <T> T call(Callable<T> c) {
        try {
            if (Thread.currentThread() == factory.signalingThread) return c.call();
            return factory.signaling.submit(c).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
