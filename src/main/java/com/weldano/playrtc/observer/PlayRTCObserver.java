/*
 * Base class for session callbacks of a PlayRTC instance. Every method has an empty body, so a
 * subclass overrides only the events it needs and the rest are ignored.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

public class PlayRTCObserver {

    public void onConnectChannel(PlayRTC obj, String userId, String reason) { }

    public void onRing(PlayRTC obj, String userId, String peerUid) { }

    public void onAccept(PlayRTC obj, String userId, String peerUid) { }

    public void onReject(PlayRTC obj, String userId, String peerUid) { }

    public void onUserCommand(PlayRTC obj, String userId, String peerUid, String command) { }

    public void onAddLocalStream(PlayRTC obj, PlayRTCMedia localStream) { }

    public void onAddRemoteStream(PlayRTC obj, String userId, String peerUid, PlayRTCMedia remoteStream) { }

    /**
     * Data streams are reported apart from media streams; the delivered PlayRTCData accepts its
     * own PlayRTCDataObserver through setEventObserver for incoming messages.
     */
    public void onAddDataStream(PlayRTC obj, String userId, String userPid, PlayRTCData data) { }

    public void onDisconnectChannel(PlayRTC obj, String userId) { }

    public void onOtherDisconnectChannel(PlayRTC obj, String userId, String peerUid) { }

    public void onStateChange(PlayRTC obj, String userId, String peerUid,
                              PlayRTC.PlayRTCStatus state, String message) { }

    /**
     * Unlike onStateChange, onError names no peer and reports the session status together with a
     * PlayRTCCode and message text.
     */
    public void onError(PlayRTC obj, PlayRTC.PlayRTCStatus state, PlayRTC.PlayRTCCode errorCode, String message) { }

}
