package com.privelor.calls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.privelor.api.SocketManager;
import com.privelor.call.AuraConnectionService;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.webrtc.WebRtcCall;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** Steps shared by the call and meeting tests. */
final class CallSteps {
    private CallSteps() {}

    /** Registers a user and signs the app in as that user, with the microphone and camera granted. */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        RemoteUser u = Steps.signIn(backend, username);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        return u;
    }

    /** Starts the background service as a login does, and waits until its socket is connected. */
    static void keepConnected() {
        Robolectric.buildService(AuraConnectionService.class).create().startCommand(0, 1);
        Ui.waitFor(() -> SocketManager.get().connected(), "the app's socket to connect");
    }

    /** The next screen the app (or one of its activities) started, which must be of that class. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        Ui.waitFor(() -> (next[0] = from == null
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity()) != null, screen.getSimpleName() + " to be started");
        if (!next[0].getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName() + " instead of " + screen.getName());
        }
        return next[0];
    }

    /**
     * The other user's side of a call or meeting: the app's own WebRtcCall, signalled over that
     * user's Socket.IO connection with the payloads the app's screens use ("call:signal" with the
     * call id, or "meeting:signal" with the room id). It offers when asked and answers offers.
     */
    static final class Peer {
        final Socket socket;
        final WebRtcCall rtc = new WebRtcCall(Steps.app());
        final String event, idKey;
        final long peerId;
        volatile long id;
        volatile boolean connected;

        Peer(RemoteUser user, long peerId, boolean meeting) throws Exception {
            this.socket = user.socket();
            this.peerId = peerId;
            this.event = meeting ? "meeting:signal" : "call:signal";
            this.idKey = meeting ? "roomId" : "callId";
            rtc.start(new WebRtcCall.Listener() {
                @Override public void onLocalSdp(SessionDescription sdp) {
                    send(sdp.type.canonicalForm(), "sdp", sdp.description);
                }
                @Override public void onIce(IceCandidate c) {
                    try {
                        send("ice", "ice", new JSONObject().put("sdpMid", c.sdpMid)
                                .put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp));
                    } catch (Exception e) { throw new AssertionError(e); }
                }
                @Override public void onConnected() { connected = true; }
            }, false, null, null);
            socket.on(event, args -> {
                JSONObject o = (JSONObject) args[0];
                String type = o.optString("type");
                if (type.equals("offer")) {
                    rtc.setRemote(new SessionDescription(SessionDescription.Type.OFFER, o.optString("sdp")));
                    rtc.createAnswer();
                } else if (type.equals("answer")) {
                    rtc.setRemote(new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp")));
                } else if (type.equals("ice")) {
                    JSONObject ice = o.optJSONObject("ice");
                    rtc.addIce(new IceCandidate(ice.optString("sdpMid"), ice.optInt("sdpMLineIndex"), ice.optString("candidate")));
                }
            });
        }

        private void send(String type, String key, Object value) {
            try {
                socket.emit(event, new JSONObject().put("to", peerId).put("type", type).put(idKey, id).put(key, value));
            } catch (Exception e) { throw new AssertionError(e); }
        }

        void close() {
            socket.off(event);
            rtc.close();
        }
    }
}
