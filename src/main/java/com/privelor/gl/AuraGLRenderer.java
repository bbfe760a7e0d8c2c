/*
 * GLES 3 renderer of the live camera preview. It owns an external OES texture wrapped in a
 * SurfaceTexture, hands CameraX a Surface on it through getSurfaceProvider, and draws each new
 * camera frame on the GLSurfaceView: turned upright with the rotation CameraX reports, scaled to
 * cover the view, mirrored on request, then passed through the "wow" effect and the colour filter
 * (FilterMatrices) chosen with setEffectPreset. The ready listener runs on the GL thread once the
 * texture exists; release must run on the GL thread too.
 */
package com.privelor.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.Preview;
import androidx.core.content.ContextCompat;

import com.privelor.media.FilterMatrices;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Rendu GPU de l'aperçu caméra (filtre couleur + effets "wow").
 */
public class AuraGLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "AuraGLRenderer";

    private static final String VERTEX =
            "#version 300 es\n"
            + "layout(location = 0) in vec2 aPos;\n"
            + "out vec2 vUv;\n"
            + "void main() {\n"
            + "  vUv = aPos * 0.5 + 0.5;\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "}\n";

    /**
     * vUv is the place on screen (0..1, y up). src() turns it into the camera texture position:
     * crop to cover, mirror, rotate upright into the buffer, then the SurfaceTexture transform.
     */
    private static final String FRAGMENT =
            "#version 300 es\n"
            + "#extension GL_OES_EGL_image_external_essl3 : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTex;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform mat4 uColor;\n"
            + "uniform vec2 uScale;\n"
            + "uniform mat2 uRot;\n"
            + "uniform float uMirror;\n"
            + "uniform float uAspect;\n"
            + "uniform float uTime;\n"
            + "uniform int uWow;\n"
            + "in vec2 vUv;\n"
            + "out vec4 fragColor;\n"
            + "vec3 src(vec2 uv) {\n"
            + "  vec2 p = (clamp(uv, 0.0, 1.0) - 0.5) * uScale;\n"
            + "  p.x *= uMirror;\n"
            + "  p = uRot * p + 0.5;\n"
            + "  return texture(uTex, (uTexMatrix * vec4(p, 0.0, 1.0)).xy).rgb;\n"
            + "}\n"
            + "float rand(vec2 co) { return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "vec2 kaleido(vec2 uv, float n) {\n"
            + "  vec2 d = uv - 0.5; d.x *= uAspect;\n"
            + "  float wedge = 6.2831853 / n;\n"
            + "  float a = mod(atan(d.y, d.x), wedge);\n"
            + "  if (a > wedge * 0.5) a = wedge - a;\n"
            + "  vec2 k = length(d) * vec2(cos(a), sin(a));\n"
            + "  k.x /= uAspect;\n"
            + "  return k + 0.5;\n"
            + "}\n"
            + "void main() {\n"
            + "  vec2 uv = vUv;\n"
            + "  vec3 c;\n"
            + "  if (uWow == 1) {\n"                                          // glitch
            + "    float t = floor(uTime * 12.0);\n"
            + "    float band = floor(uv.y * 24.0);\n"
            + "    float shift = rand(vec2(band, t)) > 0.8 ? (rand(vec2(t, band)) - 0.5) * 0.12 : 0.0;\n"
            + "    c = vec3(src(uv + vec2(shift + 0.006, 0.0)).r, src(uv + vec2(shift, 0.0)).g, src(uv + vec2(shift - 0.006, 0.0)).b);\n"
            + "  } else if (uWow == 2) {\n"                                   // vhs
            + "    float j = (rand(vec2(floor(uv.y * 240.0), floor(uTime * 30.0))) - 0.5) * 0.004;\n"
            + "    c = vec3(src(uv + vec2(j + 0.004, 0.0)).r, src(uv + vec2(j, 0.0)).g, src(uv + vec2(j - 0.004, 0.0)).b);\n"
            + "    c = mix(vec3(dot(c, vec3(0.299, 0.587, 0.114))), c, 0.7);\n"
            + "    c += (rand(uv + fract(uTime)) - 0.5) * 0.08;\n"
            + "    c = mix(c, vec3(1.0), step(0.97, fract(uv.y * 1.5 - uTime * 0.2)) * 0.25);\n"
            + "  } else if (uWow == 3) {\n"                                   // scanlines
            + "    c = src(uv) * mix(1.0, 0.6, mod(floor(gl_FragCoord.y / 2.0), 2.0));\n"
            + "  } else if (uWow == 4) {\n"                                   // chroma
            + "    c = vec3(src(uv + vec2(0.012, 0.0)).r, src(uv).g, src(uv - vec2(0.012, 0.0)).b);\n"
            + "  } else if (uWow == 5) {\n"                                   // crystal
            + "    vec2 d = uv - 0.5; d.x *= uAspect;\n"
            + "    float r = 0.3, n = length(d) / r;\n"
            + "    if (n < 1.0) {\n"
            + "      float k = -0.7 * (1.2 - 0.2 * sqrt(1.0 - n * n));\n"
            + "      vec2 q = d * k; q.x /= uAspect;\n"
            + "      c = src(q + 0.5);\n"
            + "      float hl = length(d + vec2(-0.35, 0.35) * r) / r;\n"
            + "      c = mix(c, vec3(1.0), 0.6 * max(0.0, 1.0 - hl / 0.18));\n"
            + "    } else {\n"
            + "      c = src(uv);\n"
            + "    }\n"
            + "  } else if (uWow == 6) {\n"                                   // ghost
            + "    c = mix(src(uv), src(uv + vec2(0.04 * sin(uTime * 2.0), 0.0)), 0.45);\n"
            + "    c = mix(c, vec3(1.0), 0.1);\n"
            + "  } else if (uWow == 7) {\n"                                   // kaleido
            + "    c = src(kaleido(uv, 8.0));\n"
            + "  } else {\n"
            + "    c = src(uv);\n"
            + "  }\n"
            + "  fragColor = vec4(clamp((uColor * vec4(c, 1.0)).rgb, 0.0, 1.0), 1.0);\n"
            + "}\n";

    private static final String[] WOWS = { "none", "glitch", "vhs", "scanlines", "chroma", "crystal", "ghost", "kaleido" };

    private final GLSurfaceView view;
    private final Executor mainExecutor;
    private Runnable onReady;

    private volatile boolean ready;
    private volatile boolean mirrorX;
    private volatile float[] colorMatrix = FilterMatrices.matrixFor("none");
    private volatile int wowMode;
    private volatile int bufferW = 1, bufferH = 1, rotationDegrees;

    /** GL thread only. */
    private int program, oesTexture;
    private int uTexMatrix, uColor, uScale, uRot, uMirror, uAspect, uTime, uWow, uTex;
    private int viewW = 1, viewH = 1;
    private volatile SurfaceTexture surfaceTexture;
    private final float[] texMatrix = new float[16];
    private final long startMs = SystemClock.elapsedRealtime();
    private final FloatBuffer quad;

    public AuraGLRenderer(GLSurfaceView view) {
        this.view = view;
        this.mainExecutor = ContextCompat.getMainExecutor(view.getContext());
        float[] v = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
        quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(v).position(0);
    }

    /** Called on the GL thread each time the texture is (re)created, for instance after a pause. */
    public void setOnReadyListener(Runnable onReady) {
        this.onReady = onReady;
    }

    public boolean isReady() {
        return ready;
    }

    /** Mirrors the picture left to right, as a front camera preview is expected to look. */
    public void setMirrorX(boolean mirror) {
        mirrorX = mirror;
        view.requestRender();
    }

    /** Unknown names count as "none": no colour change, no effect. */
    public void setEffectPreset(String filter, String wow) {
        colorMatrix = FilterMatrices.matrixFor(filter);
        int mode = 0;
        for (int i = 0; i < WOWS.length; i++) if (WOWS[i].equals(wow)) mode = i;
        wowMode = mode;
        view.requestRender();
    }

    /**
     * Each request gets a new Surface on the renderer's SurfaceTexture, sized as CameraX asks;
     * the Surface is released once CameraX is done with it.
     */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> {
            SurfaceTexture st = surfaceTexture;
            if (st == null) {
                request.willNotProvideSurface();
                return;
            }
            Size res = request.getResolution();
            st.setDefaultBufferSize(res.getWidth(), res.getHeight());
            bufferW = res.getWidth();
            bufferH = res.getHeight();
            request.setTransformationInfoListener(mainExecutor, info -> {
                rotationDegrees = info.getRotationDegrees();
                view.requestRender();
            });
            Surface surface = new Surface(st);
            request.provideSurface(surface, mainExecutor, result -> surface.release());
        };
    }

    /** GL thread. */
    public void release() {
        ready = false;
        SurfaceTexture st = surfaceTexture;
        surfaceTexture = null;
        if (st != null) st.release();
        if (oesTexture != 0) GLES30.glDeleteTextures(1, new int[]{ oesTexture }, 0);
        if (program != 0) GLES30.glDeleteProgram(program);
        oesTexture = 0;
        program = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // A new EGL context (first start or after a pause) invalidates the old texture, so
        // everything is built again and the listener rebinds the camera to the new surface.
        SurfaceTexture old = surfaceTexture;
        surfaceTexture = null;
        if (old != null) old.release();

        program = link(compile(GLES30.GL_VERTEX_SHADER, VERTEX), compile(GLES30.GL_FRAGMENT_SHADER, FRAGMENT));
        // Without a program the renderer never becomes ready, so the activity falls back to
        // PreviewView.
        if (program == 0) return;
        uTex = GLES30.glGetUniformLocation(program, "uTex");
        uTexMatrix = GLES30.glGetUniformLocation(program, "uTexMatrix");
        uColor = GLES30.glGetUniformLocation(program, "uColor");
        uScale = GLES30.glGetUniformLocation(program, "uScale");
        uRot = GLES30.glGetUniformLocation(program, "uRot");
        uMirror = GLES30.glGetUniformLocation(program, "uMirror");
        uAspect = GLES30.glGetUniformLocation(program, "uAspect");
        uTime = GLES30.glGetUniformLocation(program, "uTime");
        uWow = GLES30.glGetUniformLocation(program, "uWow");

        int[] tex = new int[1];
        GLES30.glGenTextures(1, tex, 0);
        oesTexture = tex[0];
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        SurfaceTexture st = new SurfaceTexture(oesTexture);
        st.setOnFrameAvailableListener(t -> view.requestRender());
        surfaceTexture = st;
        ready = true;
        if (onReady != null) onReady.run();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewW = Math.max(1, width);
        viewH = Math.max(1, height);
        GLES30.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES30.glClearColor(0f, 0f, 0f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        SurfaceTexture st = surfaceTexture;
        if (st == null || program == 0) return;
        st.updateTexImage();
        st.getTransformMatrix(texMatrix);

        // The upright picture is the buffer turned by the rotation, so 90 and 270 swap its sides.
        int rot = rotationDegrees;
        boolean swap = rot == 90 || rot == 270;
        float imgW = swap ? bufferH : bufferW, imgH = swap ? bufferW : bufferH;
        float viewAspect = viewW / (float) viewH, imgAspect = imgW / imgH;
        // Cover the view: a 3:4 picture on a 9:20 view keeps 3/5 of its width.
        float sx = imgAspect > viewAspect ? viewAspect / imgAspect : 1f;
        float sy = imgAspect > viewAspect ? 1f : imgAspect / viewAspect;
        double a = Math.toRadians(rot);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);

        GLES30.glUseProgram(program);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES30.glUniform1i(uTex, 0);
        GLES30.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES30.glUniformMatrix4fv(uColor, 1, false, colorMatrix, 0);
        GLES30.glUniform2f(uScale, sx, sy);
        GLES30.glUniformMatrix2fv(uRot, 1, false, new float[]{ cos, sin, -sin, cos }, 0);
        GLES30.glUniform1f(uMirror, mirrorX ? -1f : 1f);
        GLES30.glUniform1f(uAspect, viewAspect);
        GLES30.glUniform1f(uTime, (SystemClock.elapsedRealtime() - startMs) / 1000f);
        GLES30.glUniform1i(uWow, wowMode);

        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, quad);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glDisableVertexAttribArray(0);
    }

    private static int compile(int type, String code) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, code);
        GLES30.glCompileShader(shader);
        int[] ok = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) Log.e(TAG, "Shader : " + GLES30.glGetShaderInfoLog(shader));
        return shader;
    }

    private static int link(int vs, int fs) {
        int p = GLES30.glCreateProgram();
        GLES30.glAttachShader(p, vs);
        GLES30.glAttachShader(p, fs);
        GLES30.glLinkProgram(p);
        int[] ok = new int[1];
        GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0);
        GLES30.glDeleteShader(vs);
        GLES30.glDeleteShader(fs);
        if (ok[0] == 0) {
            Log.e(TAG, "Programme : " + GLES30.glGetProgramInfoLog(p));
            GLES30.glDeleteProgram(p);
            return 0;
        }
        return p;
    }
}
