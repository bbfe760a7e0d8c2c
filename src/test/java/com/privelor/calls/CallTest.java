/*
 * Exercises incoming one-to-one calls: alice, a second backend user, calls bob through the REST
 * API while the app, signed in as bob with its background connection up, starts CallActivity and
 * posts an incoming-call notification. A CallSteps.Peer runs WebRtcCall for alice over her own
 * socket, so accepting can reach a real connected state. Alice creates her offer only when her
 * socket hears the call was accepted. The tests accept, reject with a quick message, reject with
 * back, and check the flip-camera button of an outgoing video call. Choreographer frames are
 * paused before each test, and alice's peer is closed after it.
 */
package com.privelor.calls;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.CallActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One-to-one calls between the app's user (bob, the callee) and alice, another user of the
 * stand-in backend whose side runs the app's WebRtcCall over her own socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Gives each test a backend on which bob and alice are registered.
     */
    @Rule public final TestBackend backend = new TestBackend();

    /**
     * Only the accept test creates this peer; hangUp removes its signal listener from the socket
     * and closes its WebRTC call.
     */
    private CallSteps.Peer alicePhone;

    /** The call screen's ringing pulse loops for ever; frames run only when the clock is moved. */
    @Before public void holdFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After public void hangUp() {
        // Null when the test never created a peer, as in the reject and flip tests.
        if (alicePhone != null) alicePhone.close();
    }

    /** Bob signed in with the background connection up, and alice calling him. */
    private long aliceCallsBob(RemoteUser alice, RemoteUser bob) throws Exception {
        // Starts an audio call (video false) from alice to bob through the REST API and returns
        // the call id taken from the server's answer.
        return alice.post("calls/initiate", "calleeId", bob.id, "video", false).getJSONObject("call").getLong("id");
    }

    @Test public void bobAcceptsAliceCallBothConnectAndHerHangUpClosesHisScreen() throws Exception {
        RemoteUser bob = CallSteps.signIn(backend, "bob");
        RemoteUser alice = backend.register("alice", "alice@test.example", "motdepasse123");
        CallSteps.keepConnected();
        alicePhone = new CallSteps.Peer(alice, bob.id, false);
        // Registered before the call is placed so the accepted event cannot be missed. Alice sends
        // her offer only after bob accepts, and her Peer then handles the answer and ICE
        // candidates.
        alicePhone.socket.on("call:accepted", a -> alicePhone.rtc.createOffer());

        // The id is set before any signal goes out, since Peer puts it under callId in every
        // payload it emits.
        alicePhone.id = aliceCallsBob(alice, bob);

        // Null origin: with no activity on screen, the ringing screen is started from the
        // application, and this waits for that Intent.
        Intent ringing = CallSteps.started(null, CallActivity.class);
        // The notification is looked up under id 4100. Its category must be CALL and its text must
        // name alice as the caller.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4100);
        assertNotNull("the incoming-call notification", n);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("alice t'appelle", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Built from the ringing Intent, so the screen's extras identify alice as the caller.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
        assertEquals("alice", ((TextView) screen.findViewById(R.id.tvCallName)).getText().toString());
        screen.findViewById(R.id.btnAccept).performClick();

        TextView state = screen.findViewById(R.id.tvCallState);
        // Once connected, the state text becomes a timer matched by two digits, a colon and two
        // digits, such as "00:03". alicePhone.connected shows her side connected too.
        Ui.waitFor(() -> alicePhone.connected && state.getText().toString().matches("\\d\\d:\\d\\d"), "both sides connected");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEnd).getVisibility());

        // Alice ends the call through REST, and bob's screen must close in response.
        alice.call("PUT", "calls/" + alicePhone.id + "/end", null);
        Ui.waitFor(screen::isFinishing, "bob's call screen to close");
    }

    @Test public void bobRejectsWithAQuickMessageThatAliceReceives() throws Exception {
        RemoteUser bob = CallSteps.signIn(backend, "bob");
        RemoteUser alice = backend.register("alice", "alice@test.example", "motdepasse123");
        CallSteps.keepConnected();
        // A CopyOnWriteArrayList because socket callbacks add to it on the socket's threads while
        // the test thread reads it.
        List<JSONObject> toAlice = new CopyOnWriteArrayList<>();
        alice.socket().on("call:chat-message", a -> toAlice.add((JSONObject) a[0]));
        alice.socket().on("call:rejected", a -> toAlice.add((JSONObject) a[0]));
        long callId = aliceCallsBob(alice, bob);

        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallSteps.started(null, CallActivity.class)).setup().get();
        screen.findViewById(R.id.btnMessages).performClick();
        // The messages button opens a bottom sheet of ready replies. The second reply's text is
        // read before the click so it can be compared with what alice receives.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        TextView reply = sheet.findViewById(R.id.btnQuickMsg2);
        String text = reply.getText().toString();
        reply.performClick();

        // Two events are expected in order: the chat message at index 0, then the rejection at
        // index 1 carrying the call id.
        Ui.waitFor(() -> toAlice.size() == 2 && screen.isFinishing(), "alice to get the message and the rejection");
        assertEquals(text, toAlice.get(0).optString("text"));
        assertEquals(bob.id, toAlice.get(0).optLong("senderId"));
        assertEquals(callId, toAlice.get(1).optLong("callId"));
    }

    @Test public void backWhileRingingRejectsAliceCall() throws Exception {
        RemoteUser bob = CallSteps.signIn(backend, "bob");
        RemoteUser alice = backend.register("alice", "alice@test.example", "motdepasse123");
        CallSteps.keepConnected();
        List<JSONObject> toAlice = new CopyOnWriteArrayList<>();
        alice.socket().on("call:rejected", a -> toAlice.add((JSONObject) a[0]));
        long callId = aliceCallsBob(alice, bob);

        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallSteps.started(null, CallActivity.class)).setup().get();
        screen.onBackPressed(); // what the system's back key calls

        // One event only, the rejection, and it must carry the same call id.
        Ui.waitFor(() -> toAlice.size() == 1 && screen.isFinishing(), "alice to get the rejection");
        assertEquals(callId, toAlice.get(0).optLong("callId"));
    }

    /**
     * No background connection and no peer here: only the screen's controls are checked.
     */
    @Test public void aVideoCallOffersToFlipTheCamera() throws Exception {
        RemoteUser bob = CallSteps.signIn(backend, "bob");
        RemoteUser alice = backend.register("alice", "alice@test.example", "motdepasse123");
        long callId = alice.post("calls/initiate", "calleeId", bob.id, "video", true).getJSONObject("call").getLong("id");

        // The screen is opened by hand as the calling side of the video call alice started, with
        // the extras the screen reads.
        Intent outgoing = new Intent(app(), CallActivity.class).putExtra("call_id", callId).putExtra("peer_id", alice.id)
                .putExtra("outgoing", true).putExtra("video", true).putExtra("peer_name", "alice");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, outgoing).setup().get();
        View flip = screen.findViewById(R.id.btnFlip);
        assertEquals(View.VISIBLE, flip.getVisibility());
        // hasOnClickListeners only shows a handler is attached; no camera is flipped.
        assertTrue(flip.hasOnClickListeners());
    }
}
