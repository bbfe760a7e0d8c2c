package com.privelor.feed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.db.AppDatabase;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Steps shared by the feed tests: the app's signed-in user, other users' content, rows on screen. */
final class FeedSteps {
    private FeedSteps() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Registers a user and signs the app in as that user, as LoginActivity leaves it. The feed's
     * post cache is emptied first: the database outlives a single test in this JVM.
     */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        Thread t = new Thread(() -> AppDatabase.get(app()).postDao().clearAll());
        t.start();
        t.join();
        RemoteUser u = backend.register(username, username + "@test.example", "motdepasse123");
        Session.save(app(), u.token, null, u.privateKey, u.id, username, u.email);
        ApiClient.init(app());
        return u;
    }

    /** How many posts the feed's cache on the device holds. */
    static int cachedPosts() {
        int[] n = new int[1];
        Thread t = new Thread(() -> n[0] = AppDatabase.get(app()).postDao().getCachedPosts().size());
        t.start();
        try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        return n[0];
    }

    static long postText(RemoteUser u, String caption) throws Exception {
        return u.post("posts", "caption", caption, "mediaType", "text").getJSONObject("post").getLong("id");
    }

    /** The laid-out row at an adapter position, or null while it is not there. */
    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String caption(RecyclerView rv, int position) {
        return text(row(rv, position), R.id.tvCaption);
    }

    /** Reads a server answer inside a wait condition. */
    static JSONObject get(RemoteUser u, String path) {
        try {
            return u.get(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
