package com.weldano.playrtc.webrtc.render;

import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.ui.PlayRTCVideoView;

import org.webrtc.RendererCommon;

/**
 * 비디오 이벤트 전달을 위한 이벤트 감지 클래스
 */
public class WebRTCVideoRendererEvents implements RendererCommon.RendererEvents {
    /** 로깅을 위한 태그 */
    private static final String TAG = WebRTCVideoRendererEvents.class.getSimpleName();
    /** 비디오 뷰 */
    private PlayRTCVideoView videoView = null;
    /** 비디오 렌더링 이벤트 감지를 위한 오브젝트 */
    private PlayRTCVideoView.VideoRendererObserver observer = null;

    /**
     * 비디오 이벤트 감지 오브젝트 생성자
     *
     * @param videoView 비디오를 렌더링하는 View
     */
    public WebRTCVideoRendererEvents(PlayRTCVideoView videoView) { this.videoView = videoView; }

    /**
     * 비디오 렌더링 이벤트 감지 오브젝트 설정
     *
     * @param observer 비디오 렌더링 이벤트 감지 오브젝트
     */
    public void setVideoRendererObserver(PlayRTCVideoView.VideoRendererObserver observer) {
        // Passing null stops forwarding of later events.
        this.observer = observer;
    }

    /**
     * 화면이 처음으로 렌더링됨을 감지
     */
    @Override
    public void onFirstFrameRendered() {
        Logger.debug(TAG, "onRenderedFirstFrame...");
        // Without a registered observer, events are only logged and then dropped; nothing is
        // queued for an observer set later. The field is read once, as another thread may clear it.
        PlayRTCVideoView.VideoRendererObserver observer = this.observer;
        if (observer != null) {
            observer.onFirstFrameRendered();
        }
    }

    /**
     * 프레임 해상도 변화 감지
     * @param width  Video 프레임 가로 해상도
     * @param height  Video 프레임 세로 해상도
     * @param rotation  클라이언트 화면에 표출될 비디오의 각도 값
     */
    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {
        // The first argument selects the appenders; the values are boxed into an array for the %d
        // placeholders.
        Logger.log(Logger.CF, TAG, "onChangedFrameResolution  %d x %d with rotation %d", new Object[]{width, height, rotation});
        PlayRTCVideoView.VideoRendererObserver observer = this.observer;
        if (observer != null) {
            // The view given at construction is passed along so one observer can serve several
            // views and tell which one changed size.
            observer.onFrameResolutionChanged(this.videoView, width, height, rotation);
        }
    }
}
