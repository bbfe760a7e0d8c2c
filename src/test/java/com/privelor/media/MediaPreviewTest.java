/*
 * Publishes media through MediaPreviewActivity against the TestBackend server and checks what the
 * server stored. The publish helper sets the caption, clicks publish, waits for the screen to
 * finish and requires RESULT_OK. The test then reads the user's posts and reels back and downloads
 * each media URL to compare its byte count with the local file. The second test passes a path that
 * was never created and expects an error toast and a finishing activity.
 */
package com.privelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.privelor.R;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.MediaPreviewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The last screen before upload: publishing a picture and a large clip, and a file that is gone. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewTest {
    @Rule public final TestBackend backend = new TestBackend();

    @Test public void aPictureIsPublishedAsAPostAndAClipAsAReel() throws Exception {
        RemoteUser me = Steps.signIn(backend, "alice");

        File photo = MediaSteps.greyJpeg("snap.jpg", 120, 160, 90);
        MediaPreviewActivity post = publish(new Intent().putExtra("media_path", photo.getAbsolutePath())
                .putExtra("mode", "post").putExtra("is_image", true), "Au soleil");
        // "published_mode" in the result intent tells the caller which list the item went to.
        assertEquals("post", shadowOf(post).getResultIntent().getStringExtra("published_mode"));

        // Over 8 MiB, so the clip goes through VideoCompressor's export, whose failure on the host
        // hands back a copy of the source.
        File clip = new File(Steps.app().getCacheDir(), "gal_1.mp4");
        // 9 × 1024 × 1024 = 9,437,184 zero bytes, just above 8 MiB (8,388,608 bytes).
        try (FileOutputStream os = new FileOutputStream(clip)) { os.write(new byte[9 * 1024 * 1024]); }
        // The default uncaught-exception handler is replaced only around the reel publish. A crash
        // on a background thread then fails the test through assertNone instead of going unseen.
        try (MediaSteps.ThreadDeaths died = new MediaSteps.ThreadDeaths()) {
            MediaPreviewActivity reel = publish(new Intent().putExtra("media_path", clip.getAbsolutePath())
                    .putExtra("mode", "reel").putExtra("effect", "none").putExtra("speed", 1f), "");
            assertEquals("reel", shadowOf(reel).getResultIntent().getStringExtra("published_mode"));
            died.assertNone();
        }

        JSONObject p = me.get("users/" + me.id + "/posts").getJSONArray("posts").getJSONObject(0);
        assertEquals("Au soleil", p.getString("caption"));
        assertEquals("image", p.getString("mediaType"));
        assertUploaded(p.getString("mediaUrl"), photo.length());
        JSONObject r = me.get("users/" + me.id + "/reels").getJSONArray("reels").getJSONObject(0);
        // The reel was published with an empty caption and comes back captioned "Nouveau Reel".
        assertEquals("Nouveau Reel", r.getString("caption"));
        // The stored video has the source's length, which matches the copy handed back after the
        // failed export.
        assertUploaded(r.getString("videoUrl"), clip.length());
    }

    @Test public void publishingAFileThatIsGoneShowsItsError() {
        // Nothing creates this file, so the activity starts on a path to nothing.
        File gone = new File(Steps.app().getCacheDir(), "deleted.mp4");
        MediaPreviewActivity a = Robolectric.buildActivity(MediaPreviewActivity.class,
                new Intent(Steps.app(), MediaPreviewActivity.class).putExtra("media_path", gone.getAbsolutePath())).setup().get();

        assertEquals("Fichier média introuvable", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    private MediaPreviewActivity publish(Intent extras, String caption) {
        Intent i = new Intent(Steps.app(), MediaPreviewActivity.class).putExtras(extras);
        MediaPreviewActivity a = Robolectric.buildActivity(MediaPreviewActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.etCaption)).setText(caption);
        a.findViewById(R.id.btnPublish).performClick();
        // Publishing completes off the click, so the test polls for the activity finishing instead
        // of checking right away.
        Ui.waitFor(a::isFinishing, "the publication to finish");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return a;
    }

    /** The server keeps the uploaded bytes under the URL it gave. */
    private void assertUploaded(String url, long bytes) throws Exception {
        okhttp3.Response res = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(url.startsWith("http") ? url : backend.url() + url).build()).execute();
        assertEquals(200, res.code());
        assertEquals(bytes, res.body().bytes().length);
    }
}
