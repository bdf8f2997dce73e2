// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera capturer. Devices come from android.hardware.Camera (shadowed by Robolectric) and are
 * named "Camera <index>, Facing <front|back>, Orientation <degrees>".
 */
@SuppressWarnings("deprecation")
public class VideoCapturerAndroid extends VideoCapturer {
    public interface CameraErrorHandler {
        void onCameraError(String errorDescription);
    }

    /** A capture size the camera offers. */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final int[][] SIZES = {
        {1920, 1080}, {1280, 720}, {960, 540}, {800, 600}, {640, 480}, {640, 360}, {352, 288}, {320, 240}, {176, 144}
    };

    /** Set by a test: every camera is in use elsewhere, so create() opens none and returns null. */
    public static volatile boolean camerasInUse;

    private volatile int cameraIndex;
    private volatile int facing;
    volatile int orientation;
    private volatile boolean flashOn;

    private VideoCapturerAndroid(int cameraIndex) {
        useCamera(cameraIndex);
    }

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getNameOfFrontFacingDevice() {
        return nameOfFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return nameOfFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Opens the named camera (null or "" means the first one); null when no camera matches or all are in use. */
    public static VideoCapturerAndroid create(String name, CameraErrorHandler errorHandler) {
        int count = camerasInUse ? 0 : getDeviceCount();
        for (int i = 0; i < count; i++) {
            if (name == null || name.isEmpty() || name.equals(deviceName(i))) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    /**
     * The same fixed sizes come back for every camera; the library's version asks the camera which
     * sizes it supports.
     */
    public List<CaptureFormat> getSupportedFormats() {
        List<CaptureFormat> formats = new ArrayList<>();
        for (int[] size : SIZES) {
            formats.add(new CaptureFormat(size[0], size[1]));
        }
        return formats;
    }

    /** Moves to the next camera (front and back flip); switchDone, if any, runs on the engine thread. */
    public boolean switchCamera(Runnable switchDone) {
        int count = getDeviceCount();
        if (disposed || count < 2) {
            return false;
        }
        useCamera((cameraIndex + 1) % count);
        if (switchDone != null) {
            Engine.post(switchDone);
        }
        return true;
    }

    /** The flash can be on only while the back camera is in use. */
    public boolean switchCameraFlash(boolean on) {
        if (facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return false;
        }
        flashOn = on;
        return true;
    }

    public boolean isCameraFlashOn() {
        return flashOn;
    }

    /** 0 back, 1 front. */
    public int getCameraFacing() {
        return facing;
    }

    @Override
    public void dispose() {
        super.dispose();
        flashOn = false;
    }

    private void useCamera(int index) {
        Camera.CameraInfo info = info(index);
        cameraIndex = index;
        facing = info.facing;
        orientation = info.orientation;
        if (facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            flashOn = false;
        }
    }

    private static Camera.CameraInfo info(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    private static String deviceName(int index) {
        Camera.CameraInfo info = info(index);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    private static String nameOfFacing(int facing) {
        int count = getDeviceCount();
        for (int i = 0; i < count; i++) {
            if (info(i).facing == facing) {
                return deviceName(i);
            }
        }
        return null;
    }
}
