/*
 * A single callback that reports a peer's media closing, together with its source and the WebRTC
 * MediaStream.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.PlayRTCMedia;

import org.webrtc.MediaStream;

public interface PlayRTCMediaDelegate {
    public void onMediaClose( String peerId, PlayRTCMedia.MediaSource mediaSource, MediaStream stream );
}
