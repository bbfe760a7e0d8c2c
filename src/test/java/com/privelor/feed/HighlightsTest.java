/*
 * Checks another user's highlights screen: a highlight made from one of bob's stories must be
 * listed by name on HighlightsActivity opened with bob's id, and tapping it must start
 * StoryActivity with that story's media URL and the highlight's name. The viewer is then built
 * from that intent and must stay open.
 */
package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.HighlightsActivity;
import com.privelor.ui.StoryActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Another user's highlights, as their profile opens them. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser bob;

    @Before public void setUp() throws Exception {
        FeedSteps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    @Test public void aHighlightOpensItsStories() throws Exception {
        // The media URL sits under the test backend's own address and is compared verbatim with
        // what the viewer receives.
        String media = backend.url() + "/uploads/vacances.jpg";
        long story = bob.post("stories", "mediaUrl", media).getJSONObject("story").getLong("id");
        bob.post("highlights", "name", "Vacances", "storyIds", new JSONArray().put(story));
        Intent i = new Intent(Steps.app(), HighlightsActivity.class).putExtra("user_id", bob.id);
        HighlightsActivity a = Robolectric.buildActivity(HighlightsActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvHighlights);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "bob's highlight");
        assertEquals("Vacances", Steps.text(Steps.row(rv, 0), R.id.tvName));

        Steps.row(rv, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        // The highlight holds one story, so exactly one URL is expected, the same string bob
        // posted.
        assertEquals(Collections.singletonList(media), open.getStringArrayListExtra("urls"));
        assertEquals("Vacances", open.getStringExtra("name"));
        StoryActivity viewer = Robolectric.buildActivity(StoryActivity.class, open).setup().get();
        // The viewer must not finish itself during setup when given these extras.
        assertFalse(viewer.isFinishing());
    }
}
