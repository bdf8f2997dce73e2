// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

/** A frame producer; create() opens the camera whose device name matches exactly, or returns null. */
public class VideoCapturer {
    volatile boolean disposed;

    VideoCapturer() {
    }

    public static VideoCapturer create(String deviceName) {
        return deviceName == null ? null : VideoCapturerAndroid.create(deviceName, null);
    }

    public void dispose() {
        disposed = true;
    }
}
