package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.privelor.R;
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

/** The notifications inbox, opened from the feed's toolbar. */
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
        bob.post("posts/" + post + "/like");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_inbox, 0);
        Intent inbox = shadowOf(main).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());

        InboxActivity a = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvNotifs);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "bob's like in the inbox");
        assertEquals("bob a aimé votre publication", Steps.text(Steps.row(rv, 0), R.id.tvPayload));
        Ui.waitFor(() -> Steps.get(me, "notifications/unread-count").optInt("count", -1) == 0, "the inbox marked read");

        Steps.row(rv, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, open).setup().get();
        Ui.waitFor(() -> "Ma première publication".equals(Steps.text(detail.getWindow().getDecorView(), R.id.tvCaption)),
                "the post on its own screen");
        assertEquals("1", Steps.text(detail.getWindow().getDecorView(), R.id.tvLikes));
    }
}
