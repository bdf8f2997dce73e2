/*
 * Draws a View into an ARGB_8888 Bitmap and scales it to a requested resolution while keeping the
 * aspect ratio. getScreenCapturer draws the view into a bitmap held across calls, then passes it
 * to createScaledBitmap. The bitmap and its Canvas are created once, so each call overwrites the
 * previous capture, and the capture size is fixed at the first call.
 */
package com.weldano.playrtc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.weldano.playrtc.util.log.Logger;

/**
 * View를 bitmap으로  캡처한다.
 * SurfaceView등 OS상에서 렌더링하는 대상(중요 추출의 대상이 아님)은 배제되어야한다.
 * 디스플레이 해상도를 기준으로 Ratio를 유지하며 scaleback을 수행한다.
 *
 */
public class PlayRTCScreenCapturer implements PlayRTCCapturerDelegate {

    private static final String LOG_TAG = PlayRTCScreenCapturer.class.getSimpleName();

    private View castView = null;
    private Context context = null;
    private Canvas bitmapHolder = null;
    private Bitmap captureBitmap = null;
    private int orientation;
    private int originWidth = 0;
    private int originHeight = 0;

    /**
     * 추출할 View, disaplay screen capturer
     * @param castView 추출할 View({@code Context}에 포함된 모든 View)
     */
    public PlayRTCScreenCapturer(Context context, View castView) {
        this.context = context;
        this.castView = castView;
        this.originWidth = castView.getMeasuredWidth();
        this.originHeight = castView.getMeasuredHeight();
        this.orientation = this.getScreenOrientation();
    }

    /**
     * 화면을 캡처
     * @param width scaleback할  가로 폭
     * @param height scaleback할  세로 폭
     * @return Bitmap
     */
    @Override
    public Bitmap getScreenCapturer(int width, int height) {

        Logger.i(Logger.CF, LOG_TAG,
                "getScreenCapturer statr... [%dx%d]", width, height);

        Bitmap originBitmap = this.getViewCapture();
        // A square capture comes back as the shared capture bitmap itself.
        Bitmap resizeBitmap = this.createScaledBitmap(originBitmap, width, height);
        Logger.i(Logger.CF, LOG_TAG,
                "getScreenCapturer end...");
        return resizeBitmap;
    }

    private Bitmap getViewCapture() {
        // Allocation happens only on the first call, so the view must have a non-zero measured
        // size by then, because Bitmap.createBitmap rejects zero dimensions.
        if (bitmapHolder == null) {
            captureBitmap = Bitmap.createBitmap(castView.getMeasuredWidth(),
                    castView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            bitmapHolder = new Canvas(captureBitmap);
        }
        // Draws over the previous capture without clearing the Canvas first.
        castView.draw(bitmapHolder);
        Logger.d(Logger.CF, LOG_TAG, "targetview captuered...");
        return captureBitmap;
    }

    private Bitmap createScaledBitmap(Bitmap bmpSource, int resolutionWidth, int resolutionHeight) {

        int iWidth = bmpSource.getWidth();
        int iHeight = bmpSource.getHeight();
        int newWidth = iWidth;
        int newHeight = iHeight;
        float rate = 0.0f;
        // A landscape source fits its width to resolutionWidth and a portrait source fits its
        // height to resolutionHeight, ignoring the other requested side, so 1920x1080 asked for
        // 640x300 becomes 640x360.
        if (iWidth > iHeight) {
            if (resolutionWidth != iWidth){
                rate = resolutionWidth / (float) iWidth;
                newHeight = (int) (iHeight * rate);
                newWidth = resolutionWidth;
            }
        } else if (iHeight > iWidth) {
            // Example: 1080x1920 with resolutionHeight 640 gives rate 640/1920 ≈ 0.333 and width
            // (int)(1080*0.333) = 360, so the result is 360x640.
            if (resolutionHeight != iHeight) {
                rate = resolutionHeight / (float) iHeight;
                newWidth = (int) (iWidth * rate);
                newHeight = resolutionHeight;
            }
        } else {
            // A square capture skips scaling and ignores both requested dimensions.
            return bmpSource;
        }

        Logger.d(Logger.CF, LOG_TAG,
                "createScaledBitmap [%dx%d] -> [%dx%d]...", iWidth, iHeight, newWidth, newHeight);
        return Bitmap.createScaledBitmap(bmpSource, newWidth, newHeight, true);
    }

    /**
     * Rotates through a Matrix and recycles bmpSource, so the source bitmap must not be used
     * afterwards.
     */
    private Bitmap rotateBitmap(Bitmap bmpSource, float degrees) {
        int width = bmpSource.getWidth();
        int height = bmpSource.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap resizedBitmap = Bitmap.createBitmap(bmpSource, 0, 0, width, height, matrix, true);
        bmpSource.recycle();
        return resizedBitmap;
    }

    private int getScreenOrientation() {
        return context.getResources().getConfiguration().orientation;
    }
}
