/*
 * Covers the notifications inbox and the post screen it leads to. Bob likes one of alice's posts
 * through the server, which produces the notification; the inbox, opened from the feed toolbar or
 * directly, must list it, mark it read on the server and open PostDetailActivity on tap. Further
 * tests check that a deleted notification does not return after switching tabs, that a closed
 * inbox leaves the socket's notification listener count unchanged, and that a video post screen
 * destroyed before its post arrives holds no unreleased player.
 */
package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.privelor.R;
import com.privelor.api.SocketManager;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.InboxActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.PostDetailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The notifications inbox, opened from the feed's toolbar, and the post screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob;

    @Before public void setUp() throws Exception {
        me = FeedSteps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    @Test public void aTappedNotificationOpensItsPostAndTheInboxIsMarkedRead() throws Exception {
        long post = Steps.postText(me, "Ma première publication");
        // Bob's like on alice's own post is what creates the notification the inbox shows.
        bob.post("posts/" + post + "/like");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the toolbar's inbox action as if its menu item had been tapped.
        toolbar.getMenu().performIdentifierAction(R.id.action_inbox, 0);
        Intent inbox = shadowOf(main).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());

        InboxActivity a = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvNotifs);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "bob's like in the inbox");
        assertEquals("bob a aimé votre publication", Steps.text(Steps.row(rv, 0), R.id.tvPayload));
        // Opening the inbox is enough to mark it read; the default of -1 keeps a missing count
        // field from passing as zero.
        Ui.waitFor(() -> Steps.get(me, "notifications/unread-count").optInt("count", -1) == 0, "the inbox marked read");

        Steps.row(rv, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, open).setup().get();
        Ui.waitFor(() -> "Ma première publication".equals(Steps.text(detail.getWindow().getDecorView(), R.id.tvCaption)),
                "the post on its own screen");
        // Bob's single like shows as 1 on the post screen.
        assertEquals("1", Steps.text(detail.getWindow().getDecorView(), R.id.tvLikes));
    }

    @Test public void aDeletedNotificationStaysGoneWhenTheTabChanges() throws Exception {
        bob.post("posts/" + Steps.postText(me, "Ma publication") + "/like");
        InboxActivity a = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvNotifs);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "bob's like in the inbox");

        // The long press brings up a confirmation dialog, and its positive button deletes the
        // notification.
        Steps.row(rv, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> rv.getAdapter().getItemCount() == 0, "the notification deleted");
        TabLayout tabs = a.findViewById(R.id.inboxTabs);
        // Changing to tab 1 and back to tab 0 must not bring the deleted row back.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();

        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test public void aClosedInboxLeavesNoPushListenerBehind() {
        // Compared with the count before, so listeners left by other screens don't affect the
        // check.
        int before = SocketManager.get().listeners("notification").size();
        Robolectric.buildActivity(InboxActivity.class).setup().pause().stop().destroy();
        assertEquals(before, SocketManager.get().listeners("notification").size());
    }

    @Test public void aVideoPostClosedBeforeItArrivesLeavesNoPlayer() throws Exception {
        long post = bob.post("posts", "mediaType", "video", "mediaUrl", "/uploads/clip.mp4")
                .getJSONObject("post").getLong("id");
        Intent open = new Intent(Steps.app(), PostDetailActivity.class).putExtra(PostDetailActivity.EXTRA_POST_ID, post);
        // The screen is destroyed right after create, so the post arrives only after it is closed.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, open).create().destroy().get();
        // Reads the private post field by reflection to know the late response has been handled.
        Ui.waitFor(() -> ReflectionHelpers.getField(detail, "post") != null, "the post after the screen closed");

        Player p = ((PlayerView) detail.findViewById(R.id.playerView)).getPlayer();
        // Either no player was attached or the attached one has been released.
        assertTrue(p == null || ((ExoPlayer) p).isReleased());
    }
}
