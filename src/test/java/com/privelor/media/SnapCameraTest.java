/*
 * Drives SnapCameraActivity in its "story", "post" and "reel" modes, with camera permission
 * granted before each test. open builds the screen and idles the main looper until
 * ShadowProcessCameraProvider reports bound use cases. Each test then clicks through and waits for
 * the activity to finish with "kind" and "result_path" in its result intent. Time moves only by
 * idling the main looper for fixed durations, so countdowns and recording lengths are exact.
 * Pictures are checked by decoding their bounds only, and clips by their extension and a non-zero
 * size.
 */
package com.privelor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.privelor.R;
import com.privelor.hoststub.camera.ShadowProcessCameraProvider;
import com.privelor.hoststub.camera.StandInCamera;
import com.privelor.testing.Steps;
import com.privelor.testing.Ui;
import com.privelor.ui.SnapCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/** The camera screen on the stand-in camera: a gallery pick, a photo with a mask, a reel clip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapCameraTest {

    @Before public void grantCamera() {
        // Granting the permission up front lets the screen bind the camera without a permission
        // prompt.
        shadowOf(Steps.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test public void aPickedPictureIsReturnedAsAStory() throws Exception {
        File picked = MediaSteps.greyJpeg("beach.jpg", 300, 200, 150);
        SnapCameraActivity snap = open("story");

        snap.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(snap).getNextStartedActivityForResult();
        // The gallery pick is wrapped in a chooser, so the picked Uri is delivered as the
        // chooser's result.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(snap).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The edit bar appears once the picked picture is loaded.
        assertEquals(View.VISIBLE, snap.findViewById(R.id.bottomEdit).getVisibility());

        snap.findViewById(R.id.btnStory).performClick();
        Ui.waitFor(snap::isFinishing, "the export to finish");
        assertEquals("story", shadowOf(snap).getResultIntent().getStringExtra("kind"));
        BitmapFactory.Options o = bounds(MediaSteps.resultPath(snap, "result_path"));
        // The 300×200 source comes back at 300×200, so a story export of a picked picture keeps
        // its size.
        assertEquals(300, o.outWidth);
        assertEquals(200, o.outHeight);
    }

    @Test public void aPhotoWithAMaskIsReturnedAsAPost() throws Exception {
        SnapCameraActivity snap = open("post");

        // The second thumb of the strip is the first mask, after "Normal".
        LinearLayout strip = snap.findViewById(R.id.fxRow);
        strip.getChildAt(1).performClick();
        snap.findViewById(R.id.btnCapture).performClick();
        // Capture posts work to the main looper, and idling runs it before the captured view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, snap.findViewById(R.id.captured).getVisibility());

        snap.findViewById(R.id.btnFeed).performClick();
        Ui.waitFor(snap::isFinishing, "the export to finish");
        assertEquals("post", shadowOf(snap).getResultIntent().getStringExtra("kind"));
        BitmapFactory.Options o = bounds(MediaSteps.resultPath(snap, "result_path"));
        // The exported photo has the scene size that StandInCamera reports.
        assertEquals(StandInCamera.SCENE_W, o.outWidth);
        assertEquals(StandInCamera.SCENE_H, o.outHeight);
    }

    @Test public void aHeldReelClipIsReturnedAfterTheFinishingTap() {
        SnapCameraActivity snap = open("reel");
        View capture = snap.findViewById(R.id.btnCapture);

        capture.performLongClick();
        // 3-2-1 countdown, then two seconds of recording before the finger goes up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800 + 2000));
        long t = SystemClock.uptimeMillis();
        // The lifted finger is a raw ACTION_UP at the current uptime. It ends the held recording,
        // so one segment exists and its delete button shows.
        capture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, snap.findViewById(R.id.btnDeleteSegment).getVisibility());

        // With a segment recorded, a plain tap finishes the reel.
        capture.performClick();
        Ui.waitFor(snap::isFinishing, "the reel to finish");
        assertEquals("reel", shadowOf(snap).getResultIntent().getStringExtra("kind"));
        File clip = new File(MediaSteps.resultPath(snap, "result_path"));
        assertTrue(clip.getName().endsWith(".mp4"));
        assertTrue(clip.length() > 0);
    }

    @Test public void twoReelSegmentsTheSecondAt2xAreJoinedWithNoThreadDying() {
        // The handler spans the whole test, so any thread crash while the two segments are
        // recorded or joined fails it through assertNone.
        try (MediaSteps.ThreadDeaths died = new MediaSteps.ThreadDeaths()) {
            SnapCameraActivity snap = open("reel");
            View capture = snap.findViewById(R.id.btnCapture);
            capture.performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800 + 1000));
            release(capture);
            // The "2x" control is clicked between the two holds, so only the second segment
            // records at double speed.
            MediaSteps.withText(snap.getWindow().getDecorView(), "2x").performClick();
            capture.performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            release(capture);

            capture.performClick();
            Ui.waitFor(snap::isFinishing, "the joined reel to come back");
            assertTrue(new File(MediaSteps.resultPath(snap, "result_path")).length() > 0);
            died.assertNone();
        }
    }

    /**
     * Lifts the finger off the capture button at the current uptime and runs whatever that posts
     * to the main looper.
     */
    private static void release(View capture) {
        long t = SystemClock.uptimeMillis();
        capture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the camera as a caller does and waits until the stand-in camera is bound. */
    private static SnapCameraActivity open(String mode) {
        SnapCameraActivity snap = Robolectric.buildActivity(SnapCameraActivity.class,
                new Intent(Steps.app(), SnapCameraActivity.class).putExtra("mode", mode)).setup().visible().get();
        // No GL surface comes on the host, so the screen falls back to PreviewView after its 30
        // retries 120 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Failing here with a message keeps a camera that never bound from surfacing later as an
        // unexplained step failure.
        assertTrue("the camera is bound", ShadowProcessCameraProvider.boundUseCases() > 0);
        return snap;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the width and height are wanted, so no pixel memory is allocated.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }
}
