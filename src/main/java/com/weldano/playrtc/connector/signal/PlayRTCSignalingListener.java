/*
 * Callbacks a signaling user implements to hear about session events: open with its own user id,
 * connection of this or another peer, received SDP and candidates, errors tagged with the failing
 * step and code, and close.
 */
package com.weldano.playrtc.connector.signal;

import org.json.JSONObject;

import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter.PlayRTCSignalingCode;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter.PlayRTCSignalingStatus;

public interface PlayRTCSignalingListener {

	void onOpen(String userId);

	void onConnect(String peerId);

	void onOtherConnect(String peerId);

	void onReceiveSdp(String peerId, String sdpType, JSONObject sdp);

	void onReceiveCandidate(String peerId, JSONObject candidate);

	void onError(String peerId, PlayRTCSignalingStatus step, PlayRTCSignalingCode errCode, String errMsg);

	void onClose(String peerId);
	
}
