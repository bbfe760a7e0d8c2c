/*
 * Exercises the home feed against the test backend: the all-posts and following tabs, likes, the
 * create dialog and the offline fallback to posts kept in the device database. Each test signs the
 * app in as alice with an empty post cache, registers bob and carol, and sets up their content
 * through the server before MainActivity is built. Results are checked on screen with polling
 * waits and then on the server through alice's API session. The offline tests point the app at a
 * closed local port, so only the cached posts can fill the feed.
 */
package com.privelor.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.db.AppDatabase;
import com.privelor.db.CachedPost;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The home feed, the first tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule public final TestBackend backend = new TestBackend();

    private RemoteUser me, bob, carol;

    @Before public void setUp() throws Exception {
        me = FeedSteps.signIn(backend, "alice");
        bob = backend.register("bob", "bob@test.example", "motdepasse123");
        carol = backend.register("carol", "carol@test.example", "motdepasse123");
    }

    @Test public void theFollowingTabShowsFollowedUsersPostsAndALikeReachesTheServer() throws Exception {
        long bobsPost = Steps.postText(bob, "Chez Bob");
        Steps.postText(carol, "Chez Carol");
        me.post("users/" + bob.id + "/follow");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvPosts);
        // Before any tab is picked the feed lists both posts, even though alice follows only bob.
        Ui.waitFor(() -> rv.getAdapter().getItemCount() == 2, "everyone's posts");

        TabLayout tabs = a.findViewById(R.id.feedTabs);
        // Tab index 1 is the following feed; carol's post must drop out, leaving a single row.
        tabs.getTabAt(1).select();
        Ui.waitFor(() -> rv.getAdapter().getItemCount() == 1 && Steps.row(rv, 0) != null, "the followed users' posts");
        assertEquals("Chez Bob", Steps.caption(rv, 0));

        Steps.row(rv, 0).findViewById(R.id.llLike).performClick();
        // The card's count is checked first, then the server, so a like only drawn on screen would
        // still fail the test.
        Ui.waitFor(() -> Steps.row(rv, 0) != null && "1".equals(Steps.text(Steps.row(rv, 0), R.id.tvLikes)),
                "the like counted on the card");
        Ui.waitFor(() -> Steps.get(me, "posts/" + bobsPost).optJSONObject("post").optBoolean("isLiked"),
                "the like on the server");
    }

    @Test public void theCreateButtonPublishesATextPostAndSendsNothingWhenBlank() throws Exception {
        // The request counter is shared by the whole JVM, so every count here is taken relative to
        // this baseline.
        int start = ApiClient.getTotalRequestsCount();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvPosts);
        // The feed asks for its stories and its posts; both are counted before the blank post.
        Ui.waitFor(() -> a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE
                && ApiClient.getTotalRequestsCount() >= start + 2, "the empty feed");
        // Any change to the counter from here on can only come from the create dialog.
        int before = ApiClient.getTotalRequestsCount();

        AlertDialog blank = openCreateDialog(a);
        blank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sleeping and then idling the main looper gives any request the blank confirm might start
        // time to be counted before the assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no request for a blank post", before, ApiClient.getTotalRequestsCount());

        AlertDialog dialog = openCreateDialog(a);
        ((EditText) dialog.findViewById(R.id.etCaption)).setText("Premier mot");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Steps.row(rv, 0) != null && "Premier mot".equals(Steps.caption(rv, 0)), "the post in the feed");
        // The test reads index 0 of the user's post list as the newest post.
        JSONObject p = me.get("users/" + me.id + "/posts").getJSONArray("posts").getJSONObject(0);
        assertEquals("Premier mot", p.getString("caption"));
        assertEquals("text", p.getString("mediaType"));
    }

    @Test public void aTextPostAfterAPhotoPostCarriesNoPhoto() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE, "the empty feed");
        File photo = new File(a.getCacheDir(), "photo.jpg");
        // The picked image is a four-byte file in the app's cache, handed back below as a file
        // URI.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

        AlertDialog withPhoto = openCreateDialog(a);
        withPhoto.findViewById(R.id.btnPickImage).performClick();
        // The picker is never shown; its pending request is answered directly with the photo's
        // URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        ((EditText) withPhoto.findViewById(R.id.etCaption)).setText("Avec photo");
        withPhoto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> myPosts().length() == 1, "the photo post on the server");

        // A fresh dialog after the photo post; the server must record this second post as text, so
        // the earlier pick must not carry over.
        AlertDialog textOnly = openCreateDialog(a);
        ((EditText) textOnly.findViewById(R.id.etCaption)).setText("Sans photo");
        textOnly.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> myPosts().length() == 2, "the text post on the server");
        JSONObject p = myPosts().getJSONObject(0);
        assertEquals("Sans photo", p.getString("caption"));
        assertEquals("text", p.getString("mediaType"));
    }

    private JSONArray myPosts() {
        return Steps.get(me, "users/" + me.id + "/posts").optJSONArray("posts");
    }

    /**
     * Fails if the create button is hidden, clicks it, runs queued main-thread work so the dialog
     * appears, and returns the latest dialog Robolectric recorded.
     */
    private static AlertDialog openCreateDialog(MainActivity a) {
        View create = a.findViewById(R.id.btnCreate);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void theFeedSeenOnceStillShowsWhenTheServerIsGone() throws Exception {
        Steps.postText(bob, "Gardé hors ligne");
        // The first screen loads from the live backend, and the test waits until the post is also
        // in the device cache before destroying it.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv1 = first.get().findViewById(R.id.rvPosts);
        Ui.waitFor(() -> Steps.row(rv1, 0) != null, "the post from the server");
        Ui.waitFor(() -> FeedSteps.cachedPosts() == 1, "the post kept on the device");
        first.pause().stop().destroy();

        RecyclerView rv = offlineFeed();
        assertEquals("Gardé hors ligne", Steps.caption(rv, 0));
    }

    /** The feed opened once the app's server setting names a port where nothing answers, with its first row shown. */
    private static RecyclerView offlineFeed() throws Exception {
        int deadPort;
        // Binding port 0 lets the OS pick a free port; closing the socket at once leaves nothing
        // listening there, so the app's requests fail to connect.
        try (ServerSocket s = new ServerSocket(0)) { deadPort = s.getLocalPort(); }
        TestBackend.pointAppAt("http://127.0.0.1:" + deadPort);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvPosts);
        Ui.waitFor(() -> Steps.row(rv, 0) != null, "the posts from the device's cache");
        return rv;
    }

    @Test public void offlineTheFeedShowsEveryKeptPostNewestFirst() throws Exception {
        // 60 kept posts whose ids run against their dates: post 1 is the newest.
        List<CachedPost> kept = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            CachedPost p = new CachedPost();
            p.id = i;
            p.caption = "post " + i;
            p.mediaType = "text";
            // For i=1 the minute is 59 and for i=60 it is 00, so creation time falls as the id
            // rises; ordering by id ascending would put post 60 first instead of post 1.
            p.createdAt = String.format("2026-01-01T00:%02d:00.000Z", 60 - i);
            kept.add(p);
        }
        // The DAO is called off the main thread and joined, so the rows are stored before the feed
        // opens.
        Thread t = new Thread(() -> AppDatabase.get(Steps.app()).postDao().insertPosts(kept));
        t.start();
        t.join();

        RecyclerView rv = offlineFeed();
        assertEquals("post 1", Steps.caption(rv, 0));
        // The count checks that every kept post is listed, not just a first page of them.
        assertEquals(60, rv.getAdapter().getItemCount());
    }
}
