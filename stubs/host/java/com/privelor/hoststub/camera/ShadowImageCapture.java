/*
 * Stand-in for CameraX's still capture to a file, for the host (Robolectric) tests only: the
 * photo is StandInCamera's scene written as a JPEG to the requested file, reported on the given
 * executor like the real capture. See StandInCamera.
 */
package com.privelor.hoststub.camera;

import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.Executor;

@Implements(value = ImageCapture.class, isInAndroidSdk = false)
public class ShadowImageCapture {

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback cb) {
        File f = options.getFile();
        try {
            if (f == null) throw new java.io.IOException("only file outputs are supported");
            StandInCamera.writePhoto(f);
            executor.execute(() -> cb.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(f))));
        } catch (Exception e) {
            executor.execute(() -> cb.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, String.valueOf(e.getMessage()), e)));
        }
    }
}
