/*
 * Stand-in for the camera device behind CameraX, for the host (Robolectric) tests only. There is
 * no camera HAL on a JVM, so the shadows beside this class answer CameraX's entry points the app
 * uses: the provider binds use cases to this camera, a photo is the scene the camera sees written
 * as a JPEG, and a recording writes one JPEG frame of the scene per 100 ms recorded (a Motion JPEG
 * stream, as no video encoder runs on the host) when it is stopped, then reports Finalize. The
 * camera has a torch and a 1x–4x zoom; preview and analysis get no frames.
 *
 * Enable with @Config(instrumentedPackages = "androidx.camera", shadows = {ShadowProcessCameraProvider,
 * ShadowImageCapture, ShadowPendingRecording, ShadowRecording}) or the same two lines in
 * robolectric.properties.
 */
package com.privelor.hoststub.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

public final class StandInCamera {

    /** Width and height of what the camera sees: portrait, as a phone held upright. */
    public static final int SCENE_W = 480, SCENE_H = 640;
    private static final long FRAME_MS = 100;

    private static float zoom = 1f;
    private static boolean torch;
    private static final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>();

    private StandInCamera() {}

    /** The scene in front of the lens: a vertical gradient from blue to orange with a white disc. */
    public static Bitmap scene() {
        Bitmap b = Bitmap.createBitmap(SCENE_W, SCENE_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, SCENE_H, Color.rgb(30, 60, 200), Color.rgb(240, 140, 40), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, SCENE_W, SCENE_H, p);
        p.setShader(null);
        p.setColor(Color.WHITE);
        c.drawCircle(SCENE_W / 2f, SCENE_H * 0.4f, SCENE_W * 0.2f, p);
        return b;
    }

    static byte[] sceneJpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene().compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void writePhoto(File f) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(sceneJpeg());
        }
    }

    /** Writes the clip recorded since startedAt; returns its length in bytes. */
    static long writeClip(File f, long startedAt) throws IOException {
        long frames = Math.max(1, (SystemClock.uptimeMillis() - startedAt) / FRAME_MS);
        byte[] frame = sceneJpeg();
        try (FileOutputStream os = new FileOutputStream(f)) {
            for (long i = 0; i < frames; i++) os.write(frame);
        }
        return f.length();
    }

    /** A camera whose controls change the zoom and torch it reports. */
    static Camera camera() {
        zoom = 1f;
        torch = false;
        publishZoom();
        CameraControl control = proxy(CameraControl.class, (name, args) -> {
            switch (name) {
                case "setZoomRatio": zoom = Math.max(1f, Math.min(4f, (Float) args[0])); publishZoom(); break;
                case "setLinearZoom": zoom = 1f + 3f * (Float) args[0]; publishZoom(); break;
                case "enableTorch": torch = (Boolean) args[0]; break;
                default: break;
            }
            return Futures.immediateFuture(null);
        });
        CameraInfo info = proxy(CameraInfo.class, (name, args) -> {
            switch (name) {
                case "getZoomState": return zoomState;
                case "hasFlashUnit": return true;
                case "getTorchState": return new MutableLiveData<>(torch ? 1 : 0);
                default: return null;
            }
        });
        return proxy(Camera.class, (name, args) -> {
            switch (name) {
                case "getCameraControl": return control;
                case "getCameraInfo": return info;
                case "isUseCasesCombinationSupported": return true;
                default: return null;
            }
        });
    }

    public static boolean torchOn() {
        return torch;
    }

    private static void publishZoom() {
        final float z = zoom;
        zoomState.setValue(new ZoomState() {
            @Override public float getZoomRatio() { return z; }
            @Override public float getMaxZoomRatio() { return 4f; }
            @Override public float getMinZoomRatio() { return 1f; }
            @Override public float getLinearZoom() { return (z - 1f) / 3f; }
        });
    }

    private interface Handler {
        Object on(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler h) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{ type }, (self, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return "StandIn" + type.getSimpleName();
                }
            }
            Object r = h.on(m.getName(), args);
            Class<?> rt = m.getReturnType();
            if (r != null || rt == void.class) return r;
            if (ListenableFuture.class.isAssignableFrom(rt)) return Futures.immediateFuture(null);
            // Answers nobody set: null, false or zero.
            if (rt == boolean.class) return false;
            if (rt == int.class) return 0;
            if (rt == long.class) return 0L;
            if (rt == float.class) return 0f;
            if (rt == double.class) return 0d;
            return null;
        });
    }
}
