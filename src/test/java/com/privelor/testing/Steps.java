package com.privelor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Steps shared by the areas' tests: the app, its signed-in user, other users' content, rows on screen. */
public final class Steps {
    private Steps() {}

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Registers a user with a key pair and signs the app in as that user, as a login leaves it. */
    public static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        RemoteUser u = backend.register(username, username + "@test.example", "motdepasse123");
        signedInAs(u, username);
        return u;
    }

    /** The session a login on this device leaves behind, for screens opened after it (Splash and Login init ApiClient first). */
    public static void signedInAs(RemoteUser u, String username) {
        Session.save(app(), u.token, null, u.privateKey, u.id, username, u.email);
        ApiClient.init(app());
    }

    /** Publishes a text post as the user; returns the post id. */
    public static long postText(RemoteUser u, String caption) throws Exception {
        return u.post("posts", "caption", caption, "mediaType", "text").getJSONObject("post").getLong("id");
    }

    /** Reads a server answer inside a wait condition. */
    public static JSONObject get(RemoteUser u, String path) {
        try {
            return u.get(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The laid-out row at an adapter position, or null while it is not there. */
    public static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** The text of the text view with that id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The caption of the post row at an adapter position. */
    public static String caption(RecyclerView rv, int position) {
        return text(row(rv, position), R.id.tvCaption);
    }

    /** The next screen the activity started, once it has started one. */
    public static Intent nextScreen(Activity a) {
        Ui.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "a screen started by " + a.getClass().getSimpleName());
        return shadowOf(a).getNextStartedActivity();
    }
}
