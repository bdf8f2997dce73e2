/*
 * Declares the callbacks for signaling-channel events: opening, connecting and reconnecting of
 * this and other peers, ring, accept and reject, user-defined commands, SDP and candidate
 * delivery, closing, disconnection and errors.
 */
package com.weldano.playrtc.connector.channel;

import org.json.JSONObject;

public interface PlayRTCChannelingListener {
    public void onOpen();

    public void onConnect(String peerId, JSONObject[] others, JSONObject ice); //접속
    public void onOtherConnect(JSONObject[] others); //타 사용자 접속

    public void onReConnect(JSONObject[] others);
    public void onOtherReConnect(JSONObject other); //타 사용자 재접속

    public void onRing(String peerId); //호출 오면 이거
    public void onAccept(String peerId);
    public void onReject(String peerId);

    public void onUserDefinedCommand(String command, String data);

    public void onOtherUsers(JSONObject[] others);

    public void onReceiveSdp(String peerId, String type, JSONObject data);

    public void onReceiveCandidate(String peerId, JSONObject data);

    public void onClose();
    public void onCloseOther(String message);
    public void onPeerClose(String peerId);

    public void onDisconnect();

    /**
     * The status and errorCode values come from the two enums declared in
     * PlayRTCChannelingAdapter.
     */
    public void onError(String peerId, PlayRTCChannelingAdapter.PlayRTCChannelingStatus status,
            PlayRTCChannelingAdapter.PlayRTCChannelingCode errorCode, String message);

}
