package com.weldano.playrtc.util.ui;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.webrtc.render.WebRTCVideoRender;

import org.webrtc.VideoRendererGui;

/**
 * @class public class PlayRTCVideoView extends GLSurfaceView
 * @brief 비디오를 출력하는 GLSurfaceView
 */
public class PlayRTCVideoView extends GLSurfaceView {

    private static final String LOG_TAG = PlayRTCVideoView.class.getSimpleName();

    private PlayRTCVideoRenderer renderer = null;
    private Point screenDimensions = null;
    private boolean isMirror = false;
    private VideoRendererObserver rendererObserver = null;
    private VideoFrameObserver videoObserver = null;

    /**
     * @interface public interface VideoFrameObserver
     * @deprecated VideoRendererObserver를 사용한다.
     * @brief video frame rendered Listener
     */
    @Deprecated
    public interface VideoFrameObserver {
        void onFrameSize(Point framesize);
    }

    /**
     * @interface VideoRendererObserver
     * @brief Video Frame Resolution Change에 대한 Listener Interface
     */
    public interface VideoRendererObserver {
        /**
         * @brief Video Frame Resolution을 받는 Listener
         *
         * @param sender Video View Sender.
         * @param videoWidth Video Width.
         * @param videoHeight Video Height.
         * @param rotation Video Rotation
         */
        void onFrameResolutionChanged(PlayRTCVideoView sender, int videoWidth, int videoHeight, int rotation);
    }

    /**
     * @brief 생성자
     * @param context Context
     * @param viewDimension  View Dimension
     */
    public PlayRTCVideoView(Context context, Point viewDimension) {
        super(context);

        // The dimensions are copied rather than the Point kept, so the caller can reuse its
        // object.
        this.screenDimensions = new Point();
        this.screenDimensions.x = viewDimension.x;
        this.screenDimensions.y = viewDimension.y;
        this.isMirror = false;

        PlayRTCVideoRendererEvents rendererEvent = new PlayRTCVideoRendererEvents();
        // The renderer is built in the constructor and bound to this view, so the mirror setting
        // is fixed for the view's lifetime.
        this.renderer = new PlayRTCVideoRenderer(this, this.isMirror, rendererEvent);
    }

    /**
     * @brief 생성자
     * @param context Context
     * @param viewDimension  View Dimension
     * @param isMirror 미러링 여부
     */
    public PlayRTCVideoView(Context context, Point viewDimension, boolean isMirror) {
        super(context);

        this.screenDimensions = new Point();
        this.screenDimensions.x = viewDimension.x;
        this.screenDimensions.y = viewDimension.y;
        this.isMirror = isMirror;

        PlayRTCVideoRendererEvents rendererEvent = new PlayRTCVideoRendererEvents();
        this.renderer = new PlayRTCVideoRenderer(this, this.isMirror, rendererEvent);
    }

    /**
     * @deprecated VideoRendererObserver를 사용한다.
     * @brief Video Frame Resolution Change Listener를 등록한다.
     * @param observer Video Frame Observer
     */
    @Deprecated
    public void setVideoFrameObserver(VideoFrameObserver observer) {
        this.videoObserver = observer;
    }

    /**
     * @brief Video Frame Resolution Change Listener를 등록한다.
     * @param observer Video Frame Observer
     */
    public void setVideoFrameObserver(VideoRendererObserver observer) {
        this.rendererObserver = observer;
    }

    /**
     * @brief 비디오 렌더러 객체 get 함수
     * @return 현재 View가 가진 렌더러
     */
    public PlayRTCVideoRenderer getVideoRenderer() {
        return this.renderer;
    }

    /**
     * @brief 해당 View 객체에 대해서 메모리 할당된 모든 내용을 해제한다.
     */
    public void dispose() {
        this.renderer.dispose();
    }

    public void release() {
        this.renderer.release();
    }

    /**
     * @brief view의 크기를 다시 결정한다.
     * @param wSpecs 가로
     * @param hSpecs 세로
     */
    protected void onMeasure(int wSpecs, int hSpecs) {
        // The measure specs from the parent are ignored; the view always takes the size given in
        // the constructor or in updateDisplaySize.
        super.setMeasuredDimension(this.screenDimensions.x, this.screenDimensions.y);
    }

    /**
     * @brief Display의 크기를 업데이트 한다.
     * @param viewDimension View 크기
     */
    public void updateDisplaySize(Point viewDimension) {
        // The values are copied into the view's own Point, so later changes to the caller's Point
        // have no effect. No relayout is requested here, so the new size applies on the next
        // measure pass.
        this.screenDimensions.x = viewDimension.x;
        this.screenDimensions.y = viewDimension.y;
    }

    /**
     * @brief View를 보여준다
     * @param delayTime [단위 : 밀리세컨드]
     */
    public void show(long delayTime) {
        // Negative delays are clamped to zero, so the view is shown on the next message-loop pass.
        // For example, -50 becomes 0.
        long runTime = delayTime < 0 ? 0 : delayTime;

        // postDelayed runs the visibility change on the UI thread, so show and hide are safe to
        // call from other threads. Calls run in posting order when their delays match, so the last
        // one posted wins.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        },runTime);
    }

    /**
     * @brief View를 안보이게한다.
     * @param delayTime [단위 : 밀리세컨드]
     */
    public void hide(long delayTime) {
        // As with show, a negative delay becomes zero and GONE also removes the view from layout.
        long runTime = delayTime < 0 ? 0 : delayTime;

        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        },runTime);
    }

    /**
     * @brief Pause.
     */
    public void pause() {
        Logger.i(Logger.CF, LOG_TAG, "onPause...");

        // This forwards to GLSurfaceView.onPause, which pauses the GL rendering thread; the
        // activity should call it from its own onPause.
        super.onPause();
    }

    /**
     * @brief Resume.
     */
    public void resume() {
        Logger.i(Logger.CF, LOG_TAG, "onResume...");

        // This forwards to GLSurfaceView.onResume, which restarts the rendering thread; it pairs
        // with pause.
        super.onResume();
    }
   
    /**
     * @class public class PlayRTCVideoRendererEvents
     * @brief 렌더러 이벤트를 등록된 Observer에 전달한다.
     */
    public class PlayRTCVideoRendererEvents implements VideoRendererGui.RendererEvents {
        public void onFirstFrameRendered() { }
        /**
         * @brief 비디오 프레임 해상도가 변경될 때 호출된다.
         * @param videoWidth 비디오 프레임 너비
         * @param videoHeight 비디오 프레임 높이
         * @param rotation 비디오 프레임 회전
         */
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            // The inner events object has no observer of its own, so frame size changes are routed
            // through the outer view, where the current observer fields are read.
            PlayRTCVideoView.this.onInternalFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
    }

    /**
     * @brief 프레임 해상도 변경을 등록된 Observer에 전달한다.
     * @param videoWidth 비디오 프레임 너비
     * @param videoHeight 비디오 프레임 높이
     * @param rotation 비디오 프레임 회전
     */
    private void onInternalFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

        /// For Old Handler
        if (this.videoObserver != null) {

            // The old observer gets width and height only; rotation is dropped. For example, 640,
            // 480 and 90 arrive as Point(640, 480).
            Point resolutionSize = new Point();
            resolutionSize.x = videoWidth;
            resolutionSize.y = videoHeight;

            this.videoObserver.onFrameSize(resolutionSize);
        } /// For New Handler
        else if (this.rendererObserver != null) {
            this.rendererObserver.onFrameResolutionChanged(PlayRTCVideoView.this, videoWidth, videoHeight, rotation);
        }
    }

    /**
     * @class public class PlayRTCVideoRenderer extends WebRTCVideoRender
     * @brief 회전을 적용하는 비디오 렌더러
     */
    public class PlayRTCVideoRenderer extends WebRTCVideoRender {

        /**
         * @brief 생성자
         * @param videoView video view
         * @param mirror 미러링 여부
         * @param rendererEvents
         */
        public PlayRTCVideoRenderer(GLSurfaceView videoView, boolean mirror, PlayRTCVideoRendererEvents rendererEvents) {
            super(videoView, mirror, rendererEvents);
            // The view is assigned again after super, so the field refers to this GLSurfaceView
            // even if the base constructor did not set it.
            super.videoView = videoView;
        }

        /**
         * @return 항상 true
         */
        @Override
        public boolean canApplyRotation() {
            // Returning true marks this renderer as applying frame rotation itself, and the
            // rotation value is passed to VideoRendererObserver.
            return true;
        }
    }
}
