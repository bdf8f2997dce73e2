/*
 * Holds the callbacks a connector makes to its owner: call signalling for each peer (ring, accept,
 * reject), arriving streams, user data and channel data, channel closing, and status and error
 * reports. Most callbacks name the peer they concern.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

public interface IPlayRTCConnectorObserver {
	public void onRing( String peerId );
 	public void onAccept( String peerId);
 	public void onReject( String peerId );
	public void onReadyLocalStream();
	public void onMediaStream( String peerId, PlayRTCMedia media );
	public void onUserData( String peerId, String data );
	public void onData( String peerId, PlayRTCData data );
	public void onCloseChannel();
	public void onOtherCloseChannel(String peerId);
	public void onClose();
	public void onStatusChange( String peerId, int status, String data);
	public void onError( String peerId, int status, int errorCode, String data);
}
