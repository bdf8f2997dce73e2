package com.weldano.playrtc.stream.impl;

import com.weldano.playrtc.connector.PlayRTCMediaDelegate;
import com.weldano.playrtc.connector.PlayRTCMediaStreamEvent;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.ui.PlayRTCVideoView;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;

/**
 * Media 스트림을 표현하는 클래스
 */
public class PlayRTCMediaImpl implements PlayRTCMedia, PlayRTCMediaStreamEvent {
    private static final String LOG_TAG = "PlayRTCMedia";

    /** 사용자 UI renderer */
    private PlayRTCVideoView.PlayRTCVideoRenderer playrtcRenderer = null;
    /** video track에 추가된 VideoRenderer */
    VideoRenderer renderer = null;
    /** 로컬 또는 리모트 미디어 스트림 타입 */
    private MediaSource mediaSource = null;
    /** userUid */
    private String userUid = null;   
    /** userPid */
    private String userPid = null;
    /** 비디오 스트림 포함 여부 */
    private boolean hasVideoStream = false;
    /** 오디오 스트림 포함 여부 */
    private boolean hasAudioStream = false;
    /** MediaStream */
    private MediaStream mediaStream = null;
    /** Close observer */
    private PlayRTCMediaDelegate mediaDelegator = null;

    /**
     * Constructor
     * @param stream MediaStream 객체
     * @param pid 사용자 pid
     * @param uid 로그인한 사용자 uid
     * @param type 로컬 또는 리모트 미디어 스트림 타입
     * @param mediaDelegator Close observer
     */
    public PlayRTCMediaImpl(MediaStream stream, String pid, String uid, MediaSource type, PlayRTCMediaDelegate mediaDelegator) {
        construct(stream, pid, uid, type, mediaDelegator);
    }

    /**
     * 초기화
     * @param stream MediaStream 객체
     * @param pid 사용자 pid
     * @param uid 로그인한 사용자 uid
     * @param type 로컬 또는 리모트 미디어 스트림 타입
     * @param mediaDelegator Close observer
     */
    private void construct(MediaStream stream, String pid, String uid, MediaSource type, PlayRTCMediaDelegate mediaDelegator) {
        this.userUid = uid;
        this.userPid = pid;
        this.mediaSource = type;
        this.mediaStream = stream;
        this.mediaDelegator = mediaDelegator;
        
        // A null stream leaves both has-stream flags false; the renderer and mute methods then do
        // nothing.
        if (mediaStream != null) {
            // The has-stream flags are fixed here; tracks added to or removed from the stream
            // later do not change them.
            if (!mediaStream.videoTracks.isEmpty()) hasVideoStream = true;
            if (!mediaStream.audioTracks.isEmpty()) hasAudioStream = true;
        }
    }
   
    /** 
     * 사용자 userUid 정보 반환.
     * @return userUid 정보
     */
    public String getUserId() {
        return userUid;
    }

    /** 
     * 사용자 pid 정보 반환.
     * @return userPid 정보
     */
    public String getUserPid() {
        return userPid;
    }

    /** 
     * MediaStream이 삭제되면 관련 동작 필요. (interface PlayRTCMediaStreamEvent 구현)
     */
    @Override
    public void onRemovedMediaStream() {
        onInternalRemovedMediaStream();
    }
    
    private void onInternalRemovedMediaStream() {
        // Only remote streams notify the delegate on removal; a local stream's removal is ignored
        // here.
        if (mediaSource == MediaSource.Remote) {
            if (mediaDelegator != null) {
                mediaDelegator.onMediaClose(userPid, mediaSource, mediaStream);
            }
        }
    }

    /** 
     * VideoRenderer UI 설정.
     * @param renderer 사용자 UI
     */
    @Override
    public void setVideoRenderer(final PlayRTCVideoView.PlayRTCVideoRenderer renderer) {
        setInternalVideoRenderer(renderer);
    }
    
    private void setInternalVideoRenderer(final PlayRTCVideoView.PlayRTCVideoRenderer renderer) {
        Logger.d(Logger.CF, LOG_TAG,  "setVideoRenderer ");
        
        // A null renderer is ignored and does not clear the stored one; use removeVideoRenderer to
        // detach.
        if(renderer == null) {
            return;
        }
        
        // The UI renderer is kept even when the stream has no video track, so getVideoRenderer
        // returns it although nothing draws into it.
        this.playrtcRenderer = renderer;
        boolean isEmpty = mediaStream == null || mediaStream.videoTracks.isEmpty();
        if (!isEmpty) {
            // Only the first video track is rendered; the VideoRenderer held before is removed
            // from it, so the track keeps only the latest one.
            if (this.renderer != null) {
                mediaStream.videoTracks.get(0).removeRenderer(this.renderer);
            }
            this.renderer = new VideoRenderer(renderer);
            mediaStream.videoTracks.get(0).addRenderer(this.renderer);
        }
    }
    
    /** 
     * UI에서 VideoRenderer 를 제거한다.
     */
    @Override
    public void removeVideoRenderer() {
        internalRemoveVideoRenderer();
    }

    private void internalRemoveVideoRenderer() {
        boolean isEmpty = mediaStream == null || mediaStream.videoTracks.isEmpty();
        if (!isEmpty) {
            // The VideoRenderer is removed from the track; the field is not cleared, and
            // playrtcRenderer is kept.
            if (renderer != null) {
                mediaStream.videoTracks.get(0).removeRenderer(this.renderer);
            }
        }
    }

    /** 
     * VideoRenderer UI 정보 반환.
     * @return playrtcRenderer UI
     */
    public PlayRTCVideoView.PlayRTCVideoRenderer getVideoRenderer() {
        Logger.d(Logger.CF, LOG_TAG, "getVideoRenderer ");
        return playrtcRenderer;
    }    

    /** 
     * 비디오 스트림의 포함여부 반환.
     * @return video stream 포함 여부
     */
    public boolean hasVideoStream() {
        return hasVideoStream;
    }

    /** 
     * 오디오 스트림의 포함여부 반환.
     * @return audio stream 포함 여부
     */
    public boolean hasAudioStream() {
        return hasAudioStream;
    }

    /** 
     * Media 스트림의 타입  (Local / Remote) 반환.
     * @return 스트림 타입
     */
    public MediaSource getSourceType() {
        return mediaSource;
    }
    
    /** videoStream mute/unmute **/
    public boolean setVideoMute(final boolean mute) {    	
    	return setInternalVideoMute(mute);
    }
    private boolean setInternalVideoMute(final boolean mute) {    	
    	// Mute only toggles the first track's enabled flag; the result is false when there is no
    	// stream or no video track.
    	if(mediaStream != null && !mediaStream.videoTracks.isEmpty()) {
        	mediaStream.videoTracks.get(0).setEnabled(!mute);
        } else {
        	return false;
        }
    	return true;
    }
    
    /** audioStream mute/unmute **/
    public boolean setAudioMute(final boolean mute) {
    	return setInternalAudioMute(mute);
    }
    
    public boolean setInternalAudioMute(final boolean mute) {
    	// Audio mute acts only on the first audio track and returns false when the stream or its
    	// audio tracks are missing.
    	if(mediaStream != null && !mediaStream.audioTracks.isEmpty()) {
        	mediaStream.audioTracks.get(0).setEnabled(!mute);
        } else{
        	return false;
        }
    	return true;
    }
}
