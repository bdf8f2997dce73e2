/*
 * Handle to one local or remote stream tied to a user id and pid, through which video is attached
 * to or removed from a renderer and each audio or video track is muted.
 */
package com.weldano.playrtc.stream;

import com.weldano.playrtc.util.ui.PlayRTCVideoView;

public interface PlayRTCMedia {

    public enum MediaSource {
        Local,
        Remote,
    }

    public String getUserId();
    public String getUserPid();

    public boolean hasVideoStream();
    public boolean hasAudioStream();

    public MediaSource getSourceType();

    public void setVideoRenderer(PlayRTCVideoView.PlayRTCVideoRenderer renderer);
    public void removeVideoRenderer();

    public boolean setVideoMute(boolean mute);
    public boolean setAudioMute(boolean mute);

}
