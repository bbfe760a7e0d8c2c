/*
 * Drives SettingsActivity under Robolectric against the backend rule, checking logout, account
 * deletion, the admin and terms rows and the theme toggle. Each test signs the app in through
 * openSettingsAs, which stores the session before the screen is built, so the screen starts signed
 * in. Navigation is checked on the Intent the screen started rather than by running the next
 * screen. The terms test is the one exception: it builds LegalActivity from that Intent to read
 * its content. Results are then checked in the stored Session and, for deletion, on the backend
 * itself.
 */
package com.privelor.auth;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.appbar.MaterialToolbar;
import com.privelor.R;
import com.privelor.Session;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.AdminActivity;
import com.privelor.ui.LegalActivity;
import com.privelor.ui.LoginActivity;
import com.privelor.ui.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** SettingsActivity: logout, account deletion and the saved theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test gets this rule's backend, where it registers users and logs them in.
     */
    @Rule public final TestBackend backend = new TestBackend();

    /**
     * Order matters: Steps.signedInAs stores the session before buildActivity().setup() runs the
     * screen's lifecycle up to resumed, so the screen reads user u from its first callback.
     */
    private SettingsActivity openSettingsAs(RemoteUser u, String username) {
        Steps.signedInAs(u, username);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Both the target and FLAG_ACTIVITY_CLEAR_TASK are checked, so leaving for login also drops
     * the task that held Settings. The bitwise AND picks that one flag out of any others the
     * Intent carries.
     */
    private static void assertLandsOnLogin(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * After logout no token is stored, and the user id reads back as -1, the value Session.userId
     * gives once nothing is stored.
     */
    @Test public void logoutClearsTheSessionAndLandsOnLogin() throws Exception {
        SettingsActivity s = openSettingsAs(backend.login("demo@demo.example", "DEMO_PASSWORD"), "demo");

        s.findViewById(R.id.btnLogout).performClick();

        assertLandsOnLogin(Steps.nextScreen(s));
        assertNull(Session.token(app()));
        assertEquals(-1, Session.userId(app()));
    }

    /**
     * Deletion is confirmed through a dialog, and only its positive button sends the request.
     */
    @Test public void deletingTheAccountRemovesItOnTheServer() throws Exception {
        RemoteUser u = backend.register("eliott", "eliott@demo.example", "eliott-password");
        SettingsActivity s = openSettingsAs(u, "eliott");

        // This click only opens the AlertDialog; the next line presses its positive button, found
        // as the latest dialog Robolectric recorded.
        s.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertLandsOnLogin(Steps.nextScreen(s));
        assertNull(Session.token(app()));
        // Proof the account is gone on the server: logging in again with the same credentials
        // throws an IOException whose message carries the 401 status. That message is also the
        // assertion text, so a failure shows what the server said.
        IOException refused = assertThrows(IOException.class, () -> backend.login("eliott@demo.example", "eliott-password"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("401"));
    }

    /**
     * The admin row is not visible at first; the test waits for it to become visible before
     * clicking it.
     */
    @Test public void theAdminRowShowsForTheAdminAndOpensTheAdminScreen() throws Exception {
        SettingsActivity s = openSettingsAs(backend.login("admin@demo.example", "ADMIN_PASSWORD"), "admin");
        View row = s.findViewById(R.id.btnAdmin);
        Ui.waitFor(() -> row.getVisibility() == View.VISIBLE, "the admin row");

        row.performClick();
        assertEquals(AdminActivity.class.getName(), Steps.nextScreen(s).getComponent().getClassName());
    }

    @Test public void theTermsRowOpensTheTerms() throws Exception {
        SettingsActivity s = openSettingsAs(backend.login("demo@demo.example", "DEMO_PASSWORD"), "demo");
        s.findViewById(R.id.btnTerms).performClick();

        // LegalActivity is built from the exact Intent Settings started, so its extras decide
        // which text it shows; the title and the start of the body identify the terms.
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, Steps.nextScreen(s)).setup().get();
        assertEquals("Conditions", ((MaterialToolbar) legal.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((TextView) legal.findViewById(R.id.tvBody)).getText().toString().startsWith("Aura est un réseau social privé."));
    }

    @Test public void theThemeSetInSettingsIsAppliedAtTheNextStart() throws Exception {
        SettingsActivity s = openSettingsAs(backend.login("demo@demo.example", "DEMO_PASSWORD"), "demo");
        TextView btnDark = s.findViewById(R.id.btnDark);
        // The label names the theme in force: it reads dark before the click and light after it,
        // and that light choice must be saved.
        assertEquals("Apparence : sombre", btnDark.getText().toString());

        btnDark.performClick();
        assertEquals("Apparence : clair", btnDark.getText().toString());

        // The next start is a new process: AppCompat's night mode is back to its default until
        // the application applies the saved theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // Calling the application's onCreate again replays start-up, which must read the saved
        // choice and set MODE_NIGHT_NO, matching the light label shown after the click.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
