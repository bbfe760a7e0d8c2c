/*
 * Drives the story flow against the TestBackend rule's server. Bob posts a story and alice follows
 * him. Then MainActivity's story row leads to StoryActivity, whose reply button starts
 * ChatActivity. Robolectric only records started activities, so each screen is built from the
 * Intent the previous one started. The result is checked from bob's side: the story is marked
 * seen, and a single chat holds one message that bob decrypts with his private key and alice's
 * public key.
 */
package com.privelor.feed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.crypto.E2ee;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.ChatActivity;
import com.privelor.ui.MainActivity;
import com.privelor.ui.StoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stories: the row above the feed, the full-screen viewer and a reply to the author. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob;

    @Before public void setUp() throws Exception {
        me = FeedSteps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    @Test public void aStoryIsViewedAndItsReplyArrivesInTheChat() throws Exception {
        // The id is kept so the viewer's "ids" extra can be compared with exactly this one story.
        long story = bob.post("stories", "mediaUrl", backend.url() + "/uploads/plage.jpg")
                .getJSONObject("story").getLong("id");
        // Following bob is what puts his story in alice's row. It happens before MainActivity is
        // built, so the first load already includes it.
        me.post("users/" + bob.id + "/follow");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView row = main.findViewById(R.id.rvStories);
        // Position 0 is the user's own "Votre story" slot.
        Ui.waitFor(() -> Steps.row(row, 1) != null, "bob in the story row");
        assertEquals("bob", Steps.text(Steps.row(row, 1), R.id.tvStoryUsername));
        Steps.row(row, 1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        assertArrayEquals(new long[]{story}, open.getLongArrayExtra("ids"));

        StoryActivity viewer = Robolectric.buildActivity(StoryActivity.class, open).setup().get();
        assertEquals("bob", ((TextView) viewer.findViewById(R.id.tvAuthorName)).getText().toString());
        // The view is reported to the server asynchronously, so the seen flag is polled rather
        // than asserted at once. Index 0 is bob's only story.
        Ui.waitFor(() -> Steps.get(me, "stories").optJSONArray("stories").optJSONObject(0).optBoolean("seen"),
                "the view recorded on the server");

        ((EditText) viewer.findViewById(R.id.etReply)).setText("Trop belle !");
        viewer.findViewById(R.id.btnSendReply).performClick();
        Intent chat = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Robolectric.buildActivity(ChatActivity.class, chat).setup();

        // The conditions are joined with &&, so chatId only runs once the chat list has its one
        // entry.
        Ui.waitFor(() -> Steps.get(bob, "chats").optJSONArray("chats").length() == 1
                && Steps.get(bob, "chats/" + chatId(bob) + "/messages").optJSONArray("messages").length() == 1,
                "the reply in bob's chat with alice");
        JSONArray messages = bob.get("chats/" + chatId(bob) + "/messages").getJSONArray("messages");
        String alicesKey = bob.get("users/" + me.id).getJSONObject("user").getString("publicKey");
        // Decrypting with bob's private key and alice's published key shows the reply was sent
        // with the "Story : " prefix.
        assertEquals("Story : Trop belle !",
                E2ee.decrypt(bob.privateKey, alicesKey, messages.getJSONObject(0).getString("ciphertext")));
    }

    /**
     * Reads the first chat's id, and 0 if that entry has no id. With an empty list, first is null
     * and the call throws, so callers check the length first.
     */
    private static long chatId(RemoteUser u) {
        JSONObject first = Steps.get(u, "chats").optJSONArray("chats").optJSONObject(0);
        return first.optLong("id");
    }
}
