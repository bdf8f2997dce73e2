/*
 * Declares the contract a signaling transport implements: setInitParam and setListener configure
 * it, and open, connect, SDP and candidate sends, end and close, then dispose drive a session. The
 * status enum names those steps so getStep can report the current one, and the code enum
 * classifies failures.
 */
package com.weldano.playrtc.connector.signal;

import java.util.Hashtable;

import org.json.JSONObject;

public interface PlayRTCSignalingAdapter {

    public enum PlayRTCSignalingStatus {
        NONE, OPEN, CONNECT, ON_CONNECT, SEND_SDP, RECV_SDP, SEND_CANDIDATE, RECV_CANDIDATE, SEND_END, CLOSE
    }

    public enum PlayRTCSignalingCode {
        NONE, SOCKET_ERROR, MESSAGE_SYNTAX, TOKEN_INVALID, TOKEN_EXPIRED, USER_INVALID, REQUEST_INVALID, SERVICE_INVALID, INPUT_INVALID, SERVICE_ERROR
    }

    public enum ConnectivityType {
        ALL, WIFI, MOBILE
    }


    void setInitParam(Hashtable<String, Object> params);

    void setListener(PlayRTCSignalingListener listener);


    PlayRTCSignalingStatus getStep();

    JSONObject getAdapterData(String key);

    void open(String token);

    void connect(String peerId);

    void sendSdp(String token, String peerId, JSONObject sdp);

    void sendCandidate(String peerId, JSONObject candidate);

    void sendEnd(String token);

    void close(String peerId);

    void dispose();


    /**
     * Lets the adapter react to a change in availability or connection of the given network type,
     * where ALL covers both Wi-Fi and mobile.
     */
    void onConnectivityChange(ConnectivityType type, boolean available, boolean connected);


}
