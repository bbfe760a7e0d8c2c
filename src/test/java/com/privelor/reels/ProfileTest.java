/*
 * Drives the profile screens against a running backend with the app signed in as alice, checking
 * both what the screen shows and what the server reports afterwards. Each test builds an activity
 * through Robolectric, waits with Ui.waitFor until asynchronous answers have reached the views on
 * the main looper, acts through clicks, and then reads the server state over HTTP as one of the
 * registered users.
 */
package com.privelor.reels;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.EditProfileActivity;
import com.privelor.ui.ProfileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me;

    /**
     * The rule gives each test a fresh backend, and signing in here saves the session before any
     * activity is built, so the screens treat alice as the current user.
     */
    @Before public void setUp() throws Exception {
        me = Steps.signIn(backend, "alice");
    }

    /**
     * Reads the current text of a view by id; a ClassCastException follows if the id names a view
     * that is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void followingFromAUsersProfileChangesTheFollowerCount() throws Exception {
        RemoteUser bob = backend.register("bob", "bob@test.example", "motdepasse123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", bob.id);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        // Waiting on the username means the count and button checks below read the screen only
        // after bob's profile answer has been applied.
        Ui.waitFor(() -> text(a, R.id.tvUsername).equals("bob"), "bob's profile");
        assertEquals("0", text(a, R.id.tvFollowerCount));
        assertEquals("Suivre", text(a, R.id.btnPrimary));

        a.findViewById(R.id.btnPrimary).performClick();

        Ui.waitFor(() -> text(a, R.id.tvFollowerCount).equals("1"), "one follower");
        assertEquals("Suivi", text(a, R.id.btnPrimary));
        // Server-side check: the first entry of bob's follower list carries alice's id, so the
        // click reached the backend and did not only change the screen.
        assertEquals(me.id, Steps.get(bob, "users/" + bob.id + "/followers")
                .optJSONArray("users").optJSONObject(0).optLong("id"));
    }

    @Test public void editingTheProfileNameIsSaved() throws Exception {
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText name = a.findViewById(R.id.etUsername);
        // Waiting until the field shows alice means the loaded profile is in place before the edit
        // below replaces it.
        Ui.waitFor(() -> name.getText().toString().equals("alice"), "the current name");

        name.setText("alice_b");
        a.findViewById(R.id.btnSave).performClick();

        Ui.waitFor(a::isFinishing, "the screen closed after saving");
        // The new name must appear both in the server's copy of the user and in the session saved
        // on the device.
        assertEquals("alice_b", Steps.get(me, "users/me").optJSONObject("user").optString("username"));
        assertEquals("alice_b", Session.username(RuntimeEnvironment.getApplication()));
    }
}
