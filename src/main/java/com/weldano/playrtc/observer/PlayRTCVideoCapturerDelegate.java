/*
 * Supplies an Android Bitmap as an external video frame for a timestamp and rotation.
 */
package com.weldano.playrtc.observer;

import android.graphics.Bitmap;

public interface PlayRTCVideoCapturerDelegate {
    public Bitmap generateExternalVideoFrame(int timestampNS, int rotation);
}
