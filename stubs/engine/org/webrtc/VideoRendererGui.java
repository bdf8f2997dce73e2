// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import android.opengl.GLSurfaceView;

/**
 * Creates on-screen renderers. No GL is touched: a renderer only tracks the frames it is given and
 * reports the first frame and every change of size or rotation to its RendererEvents.
 */
public class VideoRendererGui {
    public enum ScalingType {
        SCALE_ASPECT_FILL
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    private volatile boolean released;

    private VideoRendererGui() {
    }

    /** There is no EGL context in the stand-in. */
    public static Object getEGLContext() {
        return null;
    }

    /** onReady runs on the engine thread. */
    public static VideoRendererGui createInstance(GLSurfaceView view, Runnable onReady) {
        VideoRendererGui gui = new VideoRendererGui();
        if (onReady != null) {
            Engine.post(onReady);
        }
        return gui;
    }

    /**
     * Position, size, scaling and mirroring are ignored here; the library's renderer draws into
     * that region of the view.
     */
    public VideoRenderer.Callbacks create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        return new GuiRenderer();
    }

    public void setRendererEvents(VideoRenderer.Callbacks renderer, RendererEvents events) {
        if (renderer instanceof GuiRenderer gui && gui.owner() == this) {
            gui.events = events;
        }
    }

    public void dispose() {
        released = true;
    }

    public void release() {
        released = true;
    }

    private class GuiRenderer implements VideoRenderer.Callbacks {
        volatile RendererEvents events;
        private boolean firstShown;
        private int width = -1;
        private int height = -1;
        private int rotation = -1;

        VideoRendererGui owner() {
            return VideoRendererGui.this;
        }

        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            RendererEvents listener = events;
            if (released || listener == null || frame == null) {
                return;
            }
            if (frame.width != width || frame.height != height || frame.rotationDegree != rotation) {
                width = frame.width;
                height = frame.height;
                rotation = frame.rotationDegree;
                listener.onFrameResolutionChanged(width, height, rotation);
            }
            if (!firstShown) {
                firstShown = true;
                listener.onFirstFrameRendered();
            }
        }
    }
}
