// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import android.graphics.Bitmap;

/** Supplies externally generated video frames. */
public interface VideoCapturerDelegate {
    Bitmap generateExternalVideoFrame(int width, int height);
}
