package com.privelor.media;

import static com.privelor.testing.Steps.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Steps shared by the media tests: pictures on the device, views by text. */
final class MediaSteps {
    private MediaSteps() {}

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

    /** Collects what kills any thread until closed, as a phone's crash handler would see it. */
    static final class ThreadDeaths implements AutoCloseable {
        private final List<Throwable> deaths = new CopyOnWriteArrayList<>();
        private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        ThreadDeaths() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> deaths.add(e)); }

        void assertNone() { assertEquals("no thread died", Collections.emptyList(), deaths); }

        @Override public void close() { Thread.setDefaultUncaughtExceptionHandler(before); }
    }

    static String resultPath(Activity a, String key) {
        return shadowOf(a).getResultIntent().getStringExtra(key);
    }
}
