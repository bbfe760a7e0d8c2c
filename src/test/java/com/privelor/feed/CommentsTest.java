/*
 * Drives the comments screen end to end against the test backend: bob posts and comments through
 * the server, then tapping the comment area on the post's feed card must start CommentsActivity.
 * That activity is built from the intent the feed started, so it only finds the post if the feed
 * put it there. The existing comment must render, and sending a new one must append it, clear the
 * input and leave two comments on the server in posting order.
 */
package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.CommentsActivity;
import com.privelor.ui.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A post's comments, opened from its card in the feed. The panel takes 35% of a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CommentsTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob;

    @Before public void setUp() throws Exception {
        // FeedSteps.signIn also empties the device's post cache, so the feed shows only what this
        // test posts.
        me = FeedSteps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    @Test public void aCommentIsAddedAndListed() throws Exception {
        long post = Steps.postText(bob, "Mon jardin");
        bob.post("posts/" + post + "/comments", "content", "Premier !");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView posts = main.findViewById(R.id.rvPosts);
        // Rows bind after the feed's fetch returns, so the test polls instead of reading row 0 at
        // once.
        Ui.waitFor(() -> Steps.row(posts, 0) != null, "the post in the feed");
        Steps.row(posts, 0).findViewById(R.id.llComment).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), open.getComponent().getClassName());

        // Building from the captured intent checks that the feed passed what this screen needs to
        // load the post.
        CommentsActivity a = Robolectric.buildActivity(CommentsActivity.class, open).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvComments);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the existing comment");
        assertEquals("bob", Steps.text(Steps.row(rv, 0), R.id.tvAuthor));
        assertEquals("Premier !", Steps.text(Steps.row(rv, 0), R.id.tvText));

        ((EditText) a.findViewById(R.id.etComment)).setText("Très beau");
        a.findViewById(R.id.btnSend).performClick();
        // Row 1, not 0: the new comment must come after bob's earlier one.
        Ui.waitFor(() -> Steps.row(rv, 1) != null, "the new comment in the list");
        assertEquals("Très beau", Steps.text(Steps.row(rv, 1), R.id.tvText));
        assertEquals("", ((EditText) a.findViewById(R.id.etComment)).getText().toString());
        // Read back as alice, the app's user, to show the send reached the server and not only the
        // list.
        JSONArray onServer = Steps.get(me, "posts/" + post + "/comments").getJSONArray("comments");
        assertEquals(2, onServer.length());
        assertEquals("Très beau", onServer.getJSONObject(1).getString("text"));
    }
}
