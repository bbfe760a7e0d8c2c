/*
 * Exercises MediaStudioActivity with native graphics. One test delivers a grey JPEG as the result
 * of the ACTION_GET_CONTENT pick, raises the brightness with twenty key presses and checks the
 * saved centre pixel. The other opens the studio on an image path, chooses the 4:5 crop, runs
 * UCropActivity from the studio's own intent, hands its result back and checks the saved size. In
 * both tests the studio finishes after saving, and the file is read from "result_path" in its
 * result intent.
 */
package com.privelor.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privelor.R;
import com.privelor.testing.Steps;
import com.privelor.testing.Ui;
import com.privelor.ui.MediaStudioActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The image studio: a picked picture, the adjustment sliders, the crop, the saved result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaStudioTest {

    @Test public void aPickedImageIsSavedWithItsBrightnessRaised() throws Exception {
        File picked = MediaSteps.greyJpeg("picked.jpg", 200, 150, 60);
        MediaStudioActivity studio = Robolectric.buildActivity(MediaStudioActivity.class,
                new Intent(Steps.app(), MediaStudioActivity.class).putExtra("mode", "post")).setup().visible().get();

        studio.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Robolectric runs no picker, so the prepared JPEG's file Uri is delivered as the pick's
        // result.
        shadowOf(studio).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        studio.findViewById(R.id.tabAdjust).performClick();
        SeekBar brightness = studio.findViewById(R.id.seekBrightness);
        // Each right-arrow key moves the SeekBar one step. Twenty presses take it to 70, which the
        // label shows as "+20".
        for (int i = 0; i < 20; i++) brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("+20", ((TextView) studio.findViewById(R.id.tvBrightness)).getText().toString());

        studio.findViewById(R.id.btnPublish).performClick();
        Ui.waitFor(studio::isFinishing, "the studio to save and close");

        assertEquals(Activity.RESULT_OK, shadowOf(studio).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(MediaSteps.resultPath(studio, "result_path"));
        assertEquals(200, saved.getWidth());
        // Brightness 70 adds (70 − 50) × 1.6 = 32 to each channel, and nothing else moves: 60 → 92.
        int c = saved.getPixel(100, 75);
        // The tolerance of 3 allows for JPEG rounding in both the source and the saved file.
        assertEquals(92, Color.red(c), 3);
        assertEquals(92, Color.green(c), 3);
        assertEquals(92, Color.blue(c), 3);
    }

    @Test public void aFourByFiveCropReturnsTheCroppedSize() throws Exception {
        File shot = MediaSteps.greyJpeg("shot.jpg", 400, 300, 128);
        // As MediaPreviewActivity opens it to edit a picture.
        MediaStudioActivity studio = Robolectric.buildActivity(MediaStudioActivity.class,
                new Intent(Steps.app(), MediaStudioActivity.class).putExtra("image_path", shot.getAbsolutePath()))
                .setup().visible().get();

        studio.findViewById(R.id.tabCrop).performClick();
        studio.findViewById(R.id.btnCrop4x5).performClick();
        studio.findViewById(R.id.btnLaunchCrop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());

        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // The cropper's confirm control is found by its visible text "Valider".
        MediaSteps.withText(cropper.getWindow().getDecorView(), "Valider").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's result intent is handed back to the studio as the system would deliver it.
        // This is how the crop reaches the saved image.
        shadowOf(studio).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        studio.findViewById(R.id.btnPublish).performClick();
        Ui.waitFor(studio::isFinishing, "the studio to save and close");
        Bitmap saved = BitmapFactory.decodeFile(MediaSteps.resultPath(studio, "result_path"));
        // The largest 4:5 part of 400×300 is 240×300.
        assertEquals(240, saved.getWidth());
        assertEquals(300, saved.getHeight());
    }
}
