/*
 * Stand-in for the GL side of WebRTC, for the Robolectric tests of this build only: a shadow of
 * EglBase14Impl (what EglBase.create() makes) with no EGL display behind it. Its context is an
 * empty EGL14 context that the other stand-ins accept; release may happen once.
 */
package org.webrtc;

import android.opengl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.webrtc.EglBase14Impl")
public class ShadowEglBase14Impl {
    private boolean released;

    @Implementation
    protected void __constructor__(EGLContext sharedContext, int[] configAttributes) {}

    @Implementation
    protected EglBase14Impl.Context getEglBaseContext() {
        if (released) throw new RuntimeException("This object has been released");
        return new EglBase14Impl.Context(null);
    }

    @Implementation
    protected void release() {
        if (released) throw new RuntimeException("This object has been released");
        released = true;
    }
}
