// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

/** A media track; its enabled flag is kept and decides whether it produces media. */
public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always true here; WebRTC returns the native result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    void dispose() {
        disposed = true;
    }
}
