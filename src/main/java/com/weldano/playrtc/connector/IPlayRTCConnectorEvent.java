/*
 * Declares the callbacks a connector raises: call signaling (ring, accept, reject), local and
 * remote media readiness, user text and data-channel payloads, channel closure, status changes and
 * errors, keyed by peer ID where a peer is involved.
 */
package com.weldano.playrtc.connector;

import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

public interface IPlayRTCConnectorEvent {

    public void onRing(String peerId);
    public void onAccept(String peerId);
    public void onReject(String peerId);

    public void onReadyLocalStream();
    public void onMediaStream(String peerId, PlayRTCMedia mediaStream);

    public void onUserData(String peerId, String userData);
    public void onData(String peerId, PlayRTCData data);
    public void onCloseChannel();
    public void onOtherCloseChannel(String peerId);
    public void onClose();

    public void onStatusChange(String peerId, int status, String message);
    public void onError(String peerId, int category, int code, String message);
}
