/*
 * Callbacks that report a peer's PlayRTCDataImpl closing, or an error on one of its channels.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.impl.PlayRTCDataImpl;

public interface PlayRTCDataDelegate {
    public void onDataClose( String peerId, PlayRTCDataImpl data );
    public void onDataChannelError( String peerId, String channelId, int errorCode, String message );
}
