/*
 * Checks MainActivity's bottom navigation and the intents other screens send it. Tab switching is
 * verified by finding the single added, unhidden fragment, which shows that tabs are hidden and
 * kept rather than recreated. The inbox's messages tab must route back to the existing main
 * screen's chats tab through a new intent, and the create item must start the camera in post mode
 * and publish the returned capture as an image post.
 */
package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.ChatsFragment;
import com.privelor.ui.FeedFragment;
import com.privelor.ui.InboxActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.ProfileFragment;
import com.privelor.ui.SnapCameraActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The main screen: its bottom bar, the extras other screens send it and its create button. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me;

    @Before public void setUp() throws Exception {
        me = FeedSteps.signIn(backend, "alice");
    }

    /** The one tab fragment that is not hidden. */
    private static Fragment shown(MainActivity a) {
        Fragment shown = null;
        // Only added, unhidden fragments count; the assertion fails if a second one is visible,
        // and the result is null if none is.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertEquals("one tab shown at a time", null, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test public void theBottomBarSwitchesTabsAndKeepsEachTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed tab is shown first, and this instance is kept to check it is reused later.
        Fragment feed = shown(a);
        assertTrue(feed instanceof FeedFragment);

        a.findViewById(R.id.nav_profile).performClick();
        assertTrue(shown(a) instanceof ProfileFragment);
        // Switching tabs hides the feed fragment rather than removing it, which lets it return
        // below as the same object.
        assertTrue(feed.isHidden());

        a.findViewById(R.id.nav_feed).performClick();
        // assertSame, not instanceof: the returning tab must be the kept instance, not a new
        // fragment.
        assertSame(feed, shown(a));
        assertEquals(R.id.nav_feed, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());
    }

    @Test public void theInboxMessagesTabBringsBackTheChatsTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        TabLayout tabs = inbox.findViewById(R.id.inboxTabs);
        // Inbox tab index 4 is its messages tab; selecting it starts MainActivity instead of
        // changing the inbox's own list.
        tabs.getTabAt(4).select();
        Intent back = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // Delivered to the already running main screen, so the tab change comes from handling a
        // new intent, not a fresh launch.
        main.newIntent(back);
        assertTrue(shown(main.get()) instanceof ChatsFragment);
        assertEquals(R.id.nav_chats, ((BottomNavigationView) main.get().findViewById(R.id.bottomNav)).getSelectedItemId());
    }

    @Test public void aCaptureFromTheCreateButtonIsPublishedToTheFeed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_create).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(SnapCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("post", camera.getStringExtra("mode"));
        // Tapping create starts the camera without moving the bottom bar's selection off the feed.
        assertEquals(R.id.nav_feed, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());

        File photo = new File(a.getCacheDir(), "snap_1.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The camera's result is answered with a file path and kind extras; the main screen must
        // upload that file and publish it.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("result_path", photo.getAbsolutePath()).putExtra("kind", "post"));

        RecyclerView rv = a.findViewById(R.id.rvPosts);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the published photo in the feed");
        JSONArray mine = Steps.get(me, "users/" + me.id + "/posts").getJSONArray("posts");
        assertEquals(1, mine.length());
        assertEquals("image", mine.getJSONObject(0).getString("mediaType"));
        // A non-empty mediaUrl shows the file was uploaded and linked to the post.
        assertFalse(mine.getJSONObject(0).getString("mediaUrl").isEmpty());
    }
}
