/*
 * Exercises the reels feed, the standalone reel player and the watch history against the backend,
 * with alice signed in and bob as the author of every reel. Reels are posted through Fixtures
 * before a screen opens. The reels tab is opened in MainActivity through a "tab" extra, and its
 * rows are read from the RecyclerView that ViewPager2 holds as its first child. Loads and playback
 * callbacks arrive on the main looper, so each check waits with Ui.waitFor, and server-side
 * effects are confirmed by reading the reel back as alice.
 */
package com.privelor.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.privelor.R;
import com.privelor.api.ApiConfig;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.MainActivity;
import com.privelor.ui.ReelPlayerActivity;
import com.privelor.ui.WatchHistoryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReelsTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob;

    @Before public void setUp() throws Exception {
        me = Steps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
    }

    /**
     * Builds the activity up to resumed and returns only its pager; the controller is dropped, so
     * tests that need later lifecycle steps call reelsTab directly.
     */
    private ViewPager2 openReelsTab() {
        return reelsTab().get().findViewById(R.id.reelsPager);
    }

    private static ActivityController<MainActivity> reelsTab() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", "reels");
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static Player player(View row) {
        return ((PlayerView) row.findViewById(R.id.playerView)).getPlayer();
    }

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView at child 0; reaching it lets
     * Steps.row look up a page's view holder by adapter position.
     */
    private static RecyclerView pages(ViewPager2 pager) {
        return (RecyclerView) pager.getChildAt(0);
    }

    @Test public void reelsLoadAndALikeReachesTheServer() throws Exception {
        long reelId = Fixtures.postReel(bob, "Premier reel");
        ViewPager2 pager = openReelsTab();

        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null, "the first reel on screen");
        View row = Steps.row(pages(pager), 0);
        assertEquals("@bob", Steps.text(row, R.id.tvAuthor));
        assertEquals("Premier reel", Steps.text(row, R.id.tvCaption));
        // The current reel plays the video the backend serves.
        Player player = player(row);
        // The media item's URI must start with the backend's uploads path, so the player was given
        // the URL the server returned, on this test's host and port.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString()
                .startsWith(backend.url() + "/uploads/"));
        assertTrue(player.getPlayWhenReady());

        row.findViewById(R.id.btnReelLike).performClick();

        // The count already shows 1 right after the click, before any wait, so the screen updates
        // ahead of the server answer; the server state is then polled on its own.
        assertEquals("1", Steps.text(row, R.id.tvReelLikes));
        Ui.waitFor(() -> Steps.get(me, "reels/" + reelId).optJSONObject("reel").optBoolean("isLiked"),
                "the like on the server");
    }

    @Test public void aLikeMadeWhileARealVideoPlaysReachesTheServer() throws Exception {
        byte[] mp4;
        // Reads the bundled MP4 test resource; getResourceAsStream returns null when the resource
        // is absent, which would fail here with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/media/reel.mp4")) { mp4 = in.readAllBytes(); }
        Fixtures.postReel(bob, "Vidéo un", mp4);
        // Two reels are posted and the like is checked on the later one, the reel expected at
        // position 0.
        long latest = Fixtures.postReel(bob, "Vidéo deux", mp4);
        ViewPager2 pager = openReelsTab();
        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null, "the first reel on screen");
        // The player reads the video, and may cancel some of its reads, for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        Steps.row(pages(pager), 0).findViewById(R.id.btnReelLike).performClick();
        Ui.waitFor(() -> Steps.get(me, "reels/" + latest).optJSONObject("reel").optBoolean("isLiked"),
                "the like on the server");
        // After all the player and API traffic, the app's API base still points at this test's
        // backend.
        assertEquals(backend.url() + "/api/", ApiConfig.apiBase());
    }

    @Test public void aProductWithoutALinkShowsItsCardAndATapOpensNothing() throws Exception {
        long reelId = Fixtures.postReel(bob, "Reel produit");
        // Gives the reel a product name but no link before the screen loads it.
        bob.call("PATCH", "reels/" + reelId, new JSONObject().put("productName", "Casque"));
        ViewPager2 pager = openReelsTab();
        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null, "the reel on screen");
        View card = Steps.row(pages(pager), 0).findViewById(R.id.cardProduct);
        assertEquals(View.VISIBLE, card.getVisibility());

        card.performClick();
        // The click started no activity; getNextStartedActivity returns null when nothing was
        // queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test public void theReelPlayerClosedBeforeItsListArrivesLeavesNoPlayer() throws Exception {
        long reel = Fixtures.postReel(bob, "Clip de bob");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ReelPlayerActivity.class)
                .putExtra(ReelPlayerActivity.EXTRA_REEL_ID, reel).putExtra(ReelPlayerActivity.EXTRA_USER_ID, bob.id);
        // Create is followed at once by destroy, so the screen is gone before the answer with
        // bob's reel list arrives.
        ReelPlayerActivity screen = Robolectric.buildActivity(ReelPlayerActivity.class, open).create().destroy().get();
        // Reads the private reels field by reflection and keeps the list object, so the wait below
        // sees it filled after the destroy.
        List<?> reels = ReflectionHelpers.getField(screen, "reels");
        Ui.waitFor(() -> !reels.isEmpty(), "bob's reels after the screen closed");

        Player p = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
        // Either no player was ever attached or the attached one has been released, so the late
        // answer left no live player behind.
        assertTrue(p == null || ((ExoPlayer) p).isReleased());
    }

    @Test public void pagingToTheEndShowsEachReelOnce() throws Exception {
        // Twelve reels against a first page of ten, so the last two can only come from a further
        // page loaded while paging.
        for (int n = 1; n <= 12; n++) Fixtures.postReel(bob, "Reel " + n);
        ViewPager2 pager = openReelsTab();
        Ui.waitFor(() -> pager.getAdapter().getItemCount() == 10, "the first page");

        Set<String> seen = new HashSet<>();
        for (int n = 0; n < 12; n++) {
            int at = n;
            // Each position is waited for before it is selected, since positions 10 and 11 exist
            // only once the next page has been appended.
            Ui.waitFor(() -> pager.getAdapter().getItemCount() > at, "reel " + at + " listed");
            pager.setCurrentItem(at, false);
            Ui.waitFor(() -> Steps.row(pages(pager), at) != null, "reel " + at + " on screen");
            seen.add(Steps.text(Steps.row(pages(pager), at), R.id.tvCaption));
        }
        // Twelve distinct captions together with an item count of twelve means no reel appeared
        // twice and none was skipped.
        assertEquals(12, seen.size());
        assertEquals(12, pager.getAdapter().getItemCount());
    }

    @Test public void afterStopAndStartTheCurrentReelPlaysAgain() throws Exception {
        Fixtures.postReel(bob, "Reel");
        ActivityController<MainActivity> tab = reelsTab();
        ViewPager2 pager = tab.get().findViewById(R.id.reelsPager);
        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null, "the reel on screen");
        // Kept so it can be compared by identity: after the restart a different Player instance
        // must be attached to the row.
        Player released = player(Steps.row(pages(pager), 0));

        // Takes the activity through pause, stop, restart and resume, as when the app goes to the
        // background and comes back.
        tab.pause().stop().restart().resume();
        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null && player(Steps.row(pages(pager), 0)) != released,
                "a new player on the reel");
        assertTrue(player(Steps.row(pages(pager), 0)).getPlayWhenReady());
    }

    @Test public void aWatchedReelIsInTheHistoryAndCanBeRemoved() throws Exception {
        Fixtures.postReel(bob, "Reel plus ancien");
        Fixtures.postReel(bob, "Reel récent");
        ViewPager2 pager = openReelsTab();
        Ui.waitFor(() -> Steps.row(pages(pager), 0) != null, "the first reel on screen");

        // Selecting position 1 puts the second reel on screen, so both reels have now been shown.
        pager.setCurrentItem(1, false);
        Ui.waitFor(() -> Steps.row(pages(pager), 1) != null, "the second reel on screen");

        // Both reels were on screen: the first when the tab opened, the second after the swipe.
        WatchHistoryActivity history = Robolectric.buildActivity(WatchHistoryActivity.class).setup().get();
        RecyclerView rv = history.findViewById(R.id.rvHistory);
        // Waiting for row 1 means both history rows are laid out before they are counted and read.
        Ui.waitFor(() -> Steps.row(rv, 1) != null, "the history rows");
        assertEquals(2, rv.getAdapter().getItemCount());
        // The history lists the reel posted first at position 0 and the later one at position 1.
        assertEquals("Reel plus ancien", title(rv, 0));
        assertEquals("Reel récent", title(rv, 1));

        // A long press opens a confirmation dialog, and its positive button confirms the removal.
        Steps.row(rv, 0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits first for the count to drop to one, then separately for row 0 to be laid out again
        // before its title is read.
        Ui.waitFor(() -> rv.getAdapter().getItemCount() == 1, "the entry removed");
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the remaining row");
        assertEquals("Reel récent", title(rv, 0));
    }

    private static String title(RecyclerView rv, int position) {
        return Steps.text(Steps.row(rv, position), R.id.tvTitle);
    }
}
