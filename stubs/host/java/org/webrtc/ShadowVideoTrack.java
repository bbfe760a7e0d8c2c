/*
 * Stand-in for WebRTC's native engine, for the Robolectric tests of this build only: a shadow of
 * VideoTrack keeping the sinks the app attaches (the native track would feed them frames).
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(VideoTrack.class)
public class ShadowVideoTrack extends ShadowMediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();

    @Implementation
    protected void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    @Implementation
    protected void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    @Implementation
    protected void dispose() {
        sinks.clear();
        super.dispose();
    }
}
