package com.privelor.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.TestBackend;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Steps shared by the media tests: the signed-in user, pictures on the device, views by text. */
final class MediaSteps {
    private MediaSteps() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Registers a user and signs the app in as that user, as LoginActivity leaves it. */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        RemoteUser u = backend.register(username, username + "@test.example", "motdepasse123");
        Session.save(app(), u.token, u.privateKey, u.id, username, u.email);
        ApiClient.init(app());
        return u;
    }

    /** A JPEG of one grey level in the app's cache, as a picked or shot picture. */
    static File greyJpeg(String name, int w, int h, int grey) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000 | grey << 16 | grey << 8 | grey);
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** The first view under root whose text is the given one. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static String resultPath(Activity a, String key) {
        return shadowOf(a).getResultIntent().getStringExtra(key);
    }
}
