/*
 * Stand-in for the GL side of WebRTC, for the Robolectric tests of this build only: a shadow of
 * SurfaceViewRenderer whose init and release only track the renderer's state (no EGL thread);
 * frames that reach an uninitialised renderer are dropped by the library as usual.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceViewRenderer.class)
public class ShadowSurfaceViewRenderer extends ShadowSurfaceView {
    private EglBase.Context eglContext;

    @Implementation
    protected void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (eglContext != null) throw new IllegalStateException("Already initialized");
        eglContext = sharedContext;
    }

    @Implementation
    protected void release() {
        eglContext = null;
    }
}
