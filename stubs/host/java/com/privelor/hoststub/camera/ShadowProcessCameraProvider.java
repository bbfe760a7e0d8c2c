/*
 * Stand-in for CameraX's camera provider, for the host (Robolectric) tests only: getInstance
 * answers at once with a provider that binds any use cases to StandInCamera. See StandInCamera.
 */
package com.privelor.hoststub.camera;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
public class ShadowProcessCameraProvider {

    private static ProcessCameraProvider instance;
    /** Use cases bound since the last unbindAll. */
    private static int bound;

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = Shadow.newInstance(ProcessCameraProvider.class,
                    new Class<?>[]{ LifecycleCameraProviderImpl.class }, new Object[]{ new LifecycleCameraProviderImpl() });
        }
        return Futures.immediateFuture(instance);
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound += useCases.length;
        return StandInCamera.camera();
    }

    @Implementation
    protected void unbindAll() {
        bound = 0;
    }

    public static int boundUseCases() {
        return bound;
    }

    @Resetter
    public static void reset() {
        instance = null;
        bound = 0;
    }
}
