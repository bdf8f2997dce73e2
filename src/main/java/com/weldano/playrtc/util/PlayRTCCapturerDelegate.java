/*
 * Produces a screen-capture Bitmap at a requested width and height.
 */
package com.weldano.playrtc.util;

import android.graphics.Bitmap;

public interface PlayRTCCapturerDelegate {
    Bitmap getScreenCapturer(int width, int height);
}
