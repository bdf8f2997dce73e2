/*
 * Wraps a WebRTC GL renderer: the constructor builds a VideoRendererGui on the given GLSurfaceView
 * and creates one renderer covering the whole view, and renderFrame forwards each frame to it.
 * dispose or release shuts down the GUI and clears its reference.
 */
package com.weldano.playrtc.webrtc.render;

import android.opengl.GLSurfaceView;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class WebRTCVideoRender implements VideoRenderer.Callbacks {
    private boolean mirror = false;
    private VideoRenderer.Callbacks videoRender = null;

    protected VideoRendererGui renderGui = null;
    protected GLSurfaceView videoView = null;

    public void dispose() {
        if (this.renderGui != null) {
            this.renderGui.dispose();
        }
        // Clearing the reference makes a second dispose or release call do nothing.
        this.renderGui = null;
    }

    public void release() {
        if (this.renderGui != null) {
            this.renderGui.release();
        }
        this.renderGui = null;
    }

    public WebRTCVideoRender(GLSurfaceView glView,
                            boolean mirror,
                            VideoRendererGui.RendererEvents renderEvents){
        this.videoView = glView;

        // The callback passed here is empty, so nothing extra runs when the GUI invokes it.
        this.renderGui = VideoRendererGui.createInstance(this.videoView, new Runnable() {
            @Override
            public void run() {
            }
        });

        this.mirror = mirror;
        // Position and size are percentages of the view, so 0,0,100,100 fills it; aspect-fill
        // crops instead of letterboxing.
        this.videoRender = this.renderGui.create(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, this.mirror);
        // Events attach to the renderer returned by create, so this must follow it.
        this.renderGui.setRendererEvents(this.videoRender, renderEvents);
    }


    @Override
    public void renderFrame(VideoRenderer.I420Frame i420Frame) {
        this.videoRender.renderFrame(i420Frame);
    }

    public boolean canApplyRotation() {
        return true;
    }
}
