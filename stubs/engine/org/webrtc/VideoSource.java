// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

/** A camera source; its frame size and rate come from the capture constraints. */
public class VideoSource {
    final VideoCapturer capturer;
    final int width;
    final int height;
    final int frameRate;
    private volatile boolean stopped;
    private volatile boolean disposed;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        MediaConstraints c = constraints != null ? constraints : new MediaConstraints();
        this.capturer = capturer;
        this.width = c.number(640, "maxWidth", "minWidth");
        this.height = c.number(480, "maxHeight", "minHeight");
        this.frameRate = c.number(30, "maxFrameRate", "minFrameRate");
    }

    public void stop() {
        stopped = true;
    }

    public void restart() {
        stopped = false;
    }

    public void dispose() {
        disposed = true;
    }

    /** Whether frames are being captured now. */
    boolean live() {
        return !stopped && !disposed && capturer != null && !capturer.disposed;
    }

    int rotation() {
        return capturer instanceof VideoCapturerAndroid camera ? camera.orientation : 0;
    }
}
