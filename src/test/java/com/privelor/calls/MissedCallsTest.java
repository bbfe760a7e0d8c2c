/*
 * Checks that a call the callee never answered appears in his missed calls list. Alice starts an
 * audio call to bob through the REST API and ends it herself. The app, signed in as bob, then
 * opens MissedCallsActivity from Settings, and the test waits for exactly one row.
 */
package com.privelor.calls;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.MissedCallsActivity;
import com.privelor.ui.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The missed calls list opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {
    /**
     * Gives the test a backend on which bob and alice are registered.
     */
    @Rule public final TestBackend backend = new TestBackend();

    @Test public void aliceCallThatBobNeverAnsweredIsInHisMissedCalls() throws Exception {
        RemoteUser bob = CallSteps.signIn(backend, "bob");
        RemoteUser alice = backend.register("alice", "alice@test.example", "motdepasse123");
        long callId = alice.post("calls/initiate", "calleeId", bob.id, "video", false).getJSONObject("call").getLong("id");
        // Alice ends her own call before bob's app does anything with it.
        alice.call("PUT", "calls/" + callId + "/end", null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnMissed).performClick();
        MissedCallsActivity missed = Robolectric.buildActivity(MissedCallsActivity.class,
                CallSteps.started(settings, MissedCallsActivity.class)).setup().get();
        ListView list = missed.findViewById(R.id.list);
        // The list fills once the server answers, so the test waits for the count rather than
        // reading it at once.
        Ui.waitFor(() -> list.getAdapter().getCount() == 1, "the missed call in the list");
        // The row joins a phone icon, the caller's name and a relative time; "à l'instant" because
        // the call ended moments ago.
        assertEquals("📞 alice · à l'instant", list.getAdapter().getItem(0));
    }
}
