/*
 * Checks three post lists against the TestBackend server, with alice signed in and bob registered
 * before each test. HashtagFeedActivity gets its tag as an extra and must show only the matching
 * post. In FeedActivity the bookmark icon must store a bookmark on the server, after which a new
 * BookmarksActivity shows that post alone. Every list loads asynchronously, so rows are read only
 * after polling.
 */
package com.privelor.reels;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.BookmarksActivity;
import com.privelor.ui.FeedActivity;
import com.privelor.ui.HashtagFeedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post lists of this area: the hashtag feed, the plain feed and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob;

    @Before public void setUp() throws Exception {
        me = Steps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    @Test public void aHashtagFeedListsItsPosts() throws Exception {
        Steps.postText(bob, "Coucher de soleil #sunset");
        // This post carries another tag, so the hashtag feed must leave it out.
        Steps.postText(bob, "Rien à voir #mer");
        // The tag is passed with its leading "#".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HashtagFeedActivity.class).putExtra("tag", "#sunset");
        HashtagFeedActivity a = Robolectric.buildActivity(HashtagFeedActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvPosts);

        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the tag's post");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Coucher de soleil #sunset", Steps.caption(rv, 0));
        // The empty-state text stays hidden while the list has a row.
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test public void aPostBookmarkedFromTheFeedIsInBookmarks() throws Exception {
        Steps.postText(bob, "Une recette à garder");
        Steps.postText(bob, "Une autre publication");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        RecyclerView posts = feed.findViewById(R.id.rvPosts);
        Ui.waitFor(() -> Steps.row(posts, 1) != null, "the feed");
        // Of the two posts, the one posted first sits at position 1, so newer posts come first.
        assertEquals("Une recette à garder", Steps.caption(posts, 1));

        Steps.row(posts, 1).findViewById(R.id.ivBookmark).performClick();
        // The bookmark is saved asynchronously, so the server is polled until it returns one
        // bookmarked post.
        Ui.waitFor(() -> Steps.get(me, "posts/bookmarked").optJSONArray("posts").length() == 1, "the bookmark saved");

        // BookmarksActivity is built only once the server holds the bookmark, so its first load
        // includes the post.
        BookmarksActivity saved = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        RecyclerView rv = saved.findViewById(R.id.rvPosts);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the bookmarked post");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Une recette à garder", Steps.caption(rv, 0));
    }
}
