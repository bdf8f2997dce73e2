/*
 * Checks that PlayRTCScreenCapturer draws a laid-out view into a bitmap that fits the requested
 * box while keeping the view's ratio. solidView builds a single-colour view and measures and lays
 * it out at an exact size, since the view is never attached to a window.
 */
package com.weldano.playrtc.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: an app captures a laid-out view into a bitmap scaled to the requested size. */
@RunWith(RobolectricTestRunner.class)
public class PlayRTCScreenCapturerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private View solidView(int width, int height, int colour) {
        View view = new View(ctx);
        view.setBackgroundColor(colour);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void capturesViewScaledToTheRequest() {
        // 200x100 into 100x100: the width limits, scale 0.5, giving 100x50, and the centre pixel
        // keeps the colour.
        Bitmap bitmap = new PlayRTCScreenCapturer(ctx, solidView(200, 100, Color.RED)).getScreenCapturer(100, 100);
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(50, 25));
    }

    /** A taller view is scaled by its height, so the width keeps the ratio. */
    @Test
    public void tallViewScalesItsHeightToTheRequest() {
        // 100x200 at scale 0.5 gives 50x100.
        Bitmap bitmap = new PlayRTCScreenCapturer(ctx, solidView(100, 200, Color.BLUE)).getScreenCapturer(100, 100);
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }
}
