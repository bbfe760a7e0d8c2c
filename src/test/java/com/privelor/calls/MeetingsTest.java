/*
 * Covers the meetings list reached from Settings, the room it opens, and a race in the socket
 * connection. The first test goes from Settings to MeetingsActivity, creates a password-locked
 * meeting through the form, and sees it listed once the screen resumes. Rose then joins through
 * REST and her socket, and the test waits for ugo's room to connect with her CallSteps.Peer. The
 * second test calls SocketManager.connect again from inside the socket's open event and checks
 * that a join sent afterwards still reaches the room. editTexts collects the form's fields by
 * walking its view tree.
 */
package com.privelor.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.privelor.R;
import com.privelor.api.SocketManager;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.MeetingRoomActivity;
import com.privelor.ui.MeetingsActivity;
import com.privelor.ui.SettingsActivity;

import io.socket.client.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The meetings list opened from the settings, and the room it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    /**
     * Gives each test a backend on which ugo and rose are registered.
     */
    @Rule public final TestBackend backend = new TestBackend();

    /**
     * Set only by the first test; leave closes its listener and call.
     */
    private CallSteps.Peer rosePhone;

    @After public void leave() {
        if (rosePhone != null) rosePhone.close();
    }

    @Test public void ugoCreatesALockedMeetingFindsItInHisListAndMeetsRoseInIt() throws Exception {
        RemoteUser ugo = CallSteps.signIn(backend, "ugo");
        RemoteUser rose = backend.register("rose", "rose@test.example", "motdepasse123");
        CallSteps.keepConnected();
        // Built after sign-in, so Settings opens as ugo.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnMeetings).performClick();
        // The controller is kept rather than only the activity, so the test can pause and resume
        // the screen later.
        ActivityController<MeetingsActivity> screen =
                Robolectric.buildActivity(MeetingsActivity.class, CallSteps.started(settings, MeetingsActivity.class)).setup();
        MeetingsActivity meetings = screen.get();
        // The empty list is in before the create, so its late answer cannot clear the new meeting.
        Ui.waitFor(() -> "Aucune réunion".equals(ShadowToast.getTextOfLatestToast()), "the empty meetings list");

        meetings.findViewById(R.id.btnCreate).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields are collected in layout order; the test treats the first as the meeting name and
        // the second as its password.
        List<EditText> fields = editTexts(form.getWindow().getDecorView());
        fields.get(0).setText("Cours de maths");
        fields.get(1).setText("secret");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Creating the meeting opens its room. started waits for that Intent and fails if any
        // other screen is started; a positive room id and is_host mark ugo as the host.
        Intent created = CallSteps.started(meetings, MeetingRoomActivity.class);
        long roomId = created.getLongExtra("room_id", -1);
        assertTrue(roomId > 0);
        assertTrue(created.getBooleanExtra("is_host", false));

        // Pausing and resuming the screen, as when coming back from the room, is what brings the
        // new meeting into the list here.
        screen.pause().resume();
        ListView list = meetings.findViewById(R.id.list);
        Ui.waitFor(() -> list.getAdapter().getCount() == 1, "the new meeting in the list");
        // The row shows a lock for the password, the name and the member count, still 1 because
        // only ugo is in the meeting.
        assertEquals("🔒 Cours de maths · 1 membre(s)", list.getAdapter().getItem(0));

        // Rose joins through REST with the password before ugo opens the room from the list.
        rose.post("meetings/" + roomId + "/join", "password", "secret");
        list.performItemClick(null, 0, 0);
        // Tapping row 0 opens the same room again, identified by room_id.
        Intent joined = CallSteps.started(meetings, MeetingRoomActivity.class);
        assertEquals(roomId, joined.getLongExtra("room_id", -1));
        MeetingRoomActivity room = Robolectric.buildActivity(MeetingRoomActivity.class, joined).setup().get();

        // In meeting mode the peer signals with meeting:signal and roomId, and its messages go to
        // ugo.
        rosePhone = new CallSteps.Peer(rose, ugo.id, true);
        rosePhone.id = roomId;
        // Rose announces herself in the room over her socket, which starts the signalling with
        // ugo's room screen.
        rosePhone.socket.emit("meeting:join", new JSONObject().put("roomId", roomId).put("username", "rose"));
        TextView state = room.findViewById(R.id.tvCallState);
        // Both sides must agree: rose's WebRTC reports connected, and ugo's screen shows "En
        // formation".
        Ui.waitFor(() -> rosePhone.connected && "En formation".equals(state.getText().toString()), "ugo and rose connected in the room");
    }

    /** AuraConnectionService, activities and the heartbeat all call connect(), so one may land while the socket opens. */
    @Test public void aConnectWhileTheSocketOpensLeavesItWorking() throws Exception {
        CallSteps.signIn(backend, "ugo");
        RemoteUser rose = backend.register("rose", "rose@test.example", "motdepasse123");
        // Rose creates a meeting without a password and joins it over her socket; the latch opens
        // when her socket hears a peer join.
        long roomId = rose.post("meetings", "name", "Point").getJSONObject("meeting").getLong("id");
        CountDownLatch ugoJoined = new CountDownLatch(1);
        rose.socket().on("meeting:peer-joined", args -> ugoJoined.countDown());
        rose.socket().emit("meeting:join", new JSONObject().put("roomId", roomId));

        SocketManager.init(Steps.app());
        // once runs a second connect exactly when the manager opens, making the overlap described
        // above happen on every run.
        SocketManager.get().io().once(Manager.EVENT_OPEN, args -> SocketManager.connect());
        SocketManager.connect();
        Ui.waitFor(() -> SocketManager.get().connected(), "the app's socket to connect");
        SocketManager.emit("meeting:join", new JSONObject().put("roomId", roomId).put("username", "ugo"));
        // await returns false after 10 seconds without the join, which fails the assertion.
        assertTrue("ugo's join reached the room", ugoJoined.await(10, TimeUnit.SECONDS));
    }

    /**
     * Depth-first recursion, so the returned fields follow layout order; a view that is not a
     * ViewGroup ends the recursion.
     */
    private static List<EditText> editTexts(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
