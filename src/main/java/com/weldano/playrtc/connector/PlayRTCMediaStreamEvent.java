package com.weldano.playrtc.connector;

/**
 * Fired once the stream has been removed.
 */
public interface PlayRTCMediaStreamEvent {
    /**
     * 미디어 스트림이 제거된 후 발생하는 이벤트.
     * */
    public void onRemovedMediaStream();
}
