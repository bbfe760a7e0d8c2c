/*
 * Exercises AdminActivity, signed in as the seeded admin account, against a TestBackend. It covers
 * banning and renaming a user through the users list dialogs, the stats line built from the
 * server's admin overview, and the debug overlay switch. Each test drives the UI through
 * Robolectric and waits with Ui.waitFor for asynchronous replies shown as toasts or text. Outcomes
 * are then checked directly on the server through RemoteUser logins. The helpers at the end find
 * list rows, the overlay window and text views by walking the view tree.
 */
package com.privelor.auth;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.privelor.R;
import com.privelor.debug.DebugOverlay;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.AdminActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** AdminActivity, signed in as the seeded admin, and the debug overlay it switches on. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    @Rule public final TestBackend backend = new TestBackend();

    private AdminActivity openAdmin() throws Exception {
        // The admin session is stored before the activity is built, so it already exists when the
        // activity is created.
        Steps.signedInAs(backend.login("admin@demo.example", "ADMIN_PASSWORD"), "admin");
        return Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    @Test public void theAdminBansAUserWhoThenCannotLogIn() throws Exception {
        backend.register("gaspard", "gaspard@demo.example", "gaspard-password");
        AdminActivity admin = openAdmin();
        RecyclerView rv = admin.findViewById(R.id.rvUsers);
        // The list fills from an asynchronous request, so the row is polled for rather than looked
        // up once.
        Ui.waitFor(() -> row(rv, "gaspard") != null, "gaspard in the users list");

        row(rv, "gaspard").performClick();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(null, 1, 1); // "Bannir"
        Ui.waitFor(() -> "Utilisateur banni".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), "the ban reply");

        // The ban is checked on the server itself: a fresh login must throw an IOException whose
        // message carries the 403 status.
        IOException refused = assertThrows(IOException.class, () -> backend.login("gaspard@demo.example", "gaspard-password"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("403"));
    }

    @Test public void editingAUsersNameRenamesThatUserAndNotTheAdmin() throws Exception {
        RemoteUser gaspard = backend.register("gaspard", "gaspard@demo.example", "gaspard-password");
        AdminActivity admin = openAdmin();
        RecyclerView rv = admin.findViewById(R.id.rvUsers);
        Ui.waitFor(() -> row(rv, "gaspard") != null, "gaspard in the users list");

        row(rv, "gaspard").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // "Modifier"
        // After item 0 is chosen, the edit dialog is the latest one shown. Every EditText in its
        // window receives the new name, so the test does not depend on the dialog's view ids.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        for (TextView tv : textViews(edit.getWindow().getDecorView())) if (tv instanceof EditText) tv.setText("gaspard_bis");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> "Nom d'utilisateur mis à jour !".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), "the edit reply");

        // Both accounts are read back from the server. The selected user must show the new name,
        // and a fresh admin login must still report "admin", which catches an edit applied to the
        // signed-in account instead of the selected one.
        assertEquals("gaspard_bis", gaspard.get("users/me").getJSONObject("user").getString("username"));
        assertEquals("admin", backend.login("admin@demo.example", "ADMIN_PASSWORD").get("users/me").getJSONObject("user").getString("username"));
    }

    @Test public void theOverviewShowsTheServersCounts() throws Exception {
        RemoteUser demo = backend.login("demo@demo.example", "DEMO_PASSWORD");
        demo.post("posts", "mediaType", "text", "caption", "un post");
        JSONObject o = backend.login("admin@demo.example", "ADMIN_PASSWORD").get("admin/overview");
        // The expected text is built from the server's own counts, in the order and with the " · "
        // separators the screen must use. The test therefore holds whatever the seeded numbers
        // are.
        String expected = "Utilisateurs : " + o.getInt("users") + " · Posts : " + o.getInt("posts")
                + " · Reels : " + o.getInt("reels") + " · Stories : " + o.getInt("stories")
                + " · Discussions : " + o.getInt("chats") + " · Messages : " + o.getInt("messages")
                + " · Appels : " + o.getInt("calls") + " · Signalements : " + o.getInt("reports");

        AdminActivity admin = openAdmin();
        TextView tvStats = admin.findViewById(R.id.tvStats);
        Ui.waitFor(() -> tvStats.getText().toString().startsWith("Utilisateurs"), "the overview");

        // Only a prefix is compared, because the line ends with an online count after "En ligne :
        // " that this test does not pin down.
        assertTrue(tvStats.getText().toString(), tvStats.getText().toString().startsWith(expected + " · En ligne : "));
        // The single post created by the demo user just above is the only one counted.
        assertEquals(1, o.getInt("posts"));
    }

    @Test public void withTheOverlaySwitchedOnARequestShowsALineInIt() throws Exception {
        // Every test gets a new Application but shares the JVM, and with it the overlay a former
        // test's Application installed; drop it and start the app again, as a new process would.
        Field instance = DebugOverlay.class.getDeclaredField("instance");
        // Reflection can write the field only once access checks are turned off.
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();

        AdminActivity admin = openAdmin();
        ((SwitchMaterial) admin.findViewById(R.id.switchDebugOverlay)).setChecked(true);
        admin.findViewById(R.id.toolbar).performClick(); // reload: the overview request again
        // The expected log line joins the method, the full URL under /api and the status. Waiting
        // for it shows that the reload's request was logged after the switch was turned on.
        String line = "GET " + backend.url() + "/api/admin/overview → 200";
        Ui.waitFor(() -> overlayText(admin, line) != null, "the overview request in the overlay");

        // Copy puts the log on the clipboard; close hides the panel and remembers it.
        View panel = overlayPanel(admin);
        // Labels are matched exactly, surrounding spaces included. textView fails the test with an
        // AssertionError if no view shows them.
        textView(panel, " 📋 ").performClick();
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains(line));
        textView(panel, " ✕ ").performClick();
        Ui.waitFor(() -> overlayPanel(admin) == null, "the overlay to close");
        assertFalse(DebugOverlay.isEnabled(admin));
    }

    /** The users list row showing this name, once laid out. */
    private static View row(RecyclerView rv, String name) {
        // Only the children currently attached to the RecyclerView are searched, so a row scrolled
        // out of view is not found. Returning null tells waitFor to keep polling.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            TextView tv = r.findViewById(R.id.tvName);
            if (tv != null && name.contentEquals(tv.getText())) return r;
        }
        return null;
    }

    /** The overlay panel: the window the activity's WindowManager holds besides the activity's own. */
    private static View overlayPanel(AdminActivity a) {
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        // Returns the first window other than the activity's decor view. It returns null when only
        // the activity's own window is registered, which is what the close check waits for.
        for (View v : wm.getViews()) if (v != a.getWindow().getDecorView()) return v;
        return null;
    }

    private static TextView overlayText(AdminActivity a, String part) {
        View panel = overlayPanel(a);
        if (panel == null) return null;
        // Matches by substring, so other text in the same view around the request line still
        // counts.
        for (TextView tv : textViews(panel)) if (tv.getText().toString().contains(part)) return tv;
        return null;
    }

    private static TextView textView(View root, String text) {
        for (TextView tv : textViews(root)) if (text.contentEquals(tv.getText())) return tv;
        throw new AssertionError("no view shows " + text);
    }

    private static List<TextView> textViews(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        // The search is depth-first and returns a parent before its children. Any ViewGroup,
        // including one that is also a TextView, is searched for children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
