package com.weldano.playrtc.connector.channel;

import com.weldano.playrtc.SDKEnvInfo;

import org.json.JSONObject;

/**
 * Contract between the channeling client and its signaling transport. The send methods return
 * boolean rather than throwing, so callers must check the result to know whether a message went
 * out. Asynchronous outcomes arrive through the listener set with setListener.
 */
public interface IPlayRTCChannelingAdapter {
    /**
     * Error categories reported to IPlayRTCChannelingListener.onError. Most values correspond
     * one-to-one with the numeric server codes defined in DefaultChannelingMessage. NONE means no
     * error category applies. Reordering values changes their ordinal, so keep the order if any
     * caller relies on it.
     */
    public enum PlayRTCChannelingCode {
        NONE,
        SOCKET_ERROR,
        MESSAGE_SYNTAX,
        REGISTRATION_PEER_ALREADY,
        PROJECTID_INVALID,
        TOKEN_INVALID,
        TOKEN_EXPIRED,
        CHANNELID_INVALID,
        PEERID_INVALID,
        STATUS_INVALID,
        PEER_MAX_COUNT,
        UNKNOWN_URI,
        /**
         * Not tied to any server code constant. Raised when a peer disappears outside the normal
         * close exchange.
         */
        PEER_BAD_CLOSE			// Peer 가 비정상 종료 하였습니다.
    }

    /**
     * Channeling steps returned by getStep and passed to onError. Values without a prefix name an
     * action this side starts; ON_-prefixed values name the matching event received from the
     * server. For example, CONNECT is the request and ON_CONNECT is its reply. Keep each pair
     * together when adding steps.
     */
    public enum PlayRTCChannelingStatus {
        NONE,
        OPEN,
        CONNECT,
        ON_CONNECT,
        ON_PEER_CONNECT,
        RECONNECT,
        ON_RECONNECT,
        ON_RECONNECT_PEER,
        PEER_READY,
        PEER_PARTNER_ACCEPTED,
        PEER_PARTNER_REJECTED,
        ON_PEER_READY,
        ON_PEER_ACCEPT,
        ON_PEER_REJECT,
        PEER_OTHER,
        ON_PEER_OTHER,
        USER_DEFINED,
        SEND_SDP,
        RECV_SDP,
        SEND_CANDIDATE,
        RECV_CANDIDATE,
        ON_USER_DEFINED,
        PEER_ON_CLOSE,
        PEER_CLOSE,
        ON_CLOSE,
        CLOSE
    }

    /**
     * adapter에서 접속 결과(event)를 받을 callback 을 설정한다.
     *
     * @param listener callback 함수
     */
    public void setListener(IPlayRTCChannelingListener listener);

    /**
     * peer의 userId를 얻는다.
     *
     * @return peer의 userId
     */
    public String getUserId();

    /**
     * 현재 채널링의 상태를 얻는다.
     *
     * @return 채널링 상태
     */
    public PlayRTCChannelingStatus getStep();

    /**
     * PlayRTC 클라우드와의 채널링을 시작한다.
     *
     * @param address 접속할 주소
     */
    public void open(String address);

    /**
     * token과 채널ID 를 사용하여 채널링을 접속한다
     *
     * @param projectId projectId
     * @param channelId channelId
     * @param token     token
     * @param envInfo   SDK 환경 정보
     */
    public boolean connect(String projectId, String channelId, String token, SDKEnvInfo envInfo);

    /**
     * token과 채널ID 를 사용하여 채널링을 재접속한다
     *
     * @param projectId projectId
     * @param channelId channelId
     * @param token     token
     * @param envInfo   SDK 환경 정보
     */
    public boolean reconnect(String projectId, String channelId, String token, SDKEnvInfo envInfo);

    /**
     * 접속한 서버에게 ready를 알린다
     *
     * @param target 접속할 peer ID
     */
    public boolean ready(String target);

    /**
     * 접속한 peer의 ready 요청에 대해 응답한다
     *
     * @param target 접속할 peer ID
     */
    public boolean accept(String target);

    /**
     * 접속한 peer의 ready 요청에 대해 응답한다
     *
     * @param target 접속할 peer ID
     */
    public boolean reject(String target);

    /**
     * 현재 접속된 peer 단말 정보를 얻는다
     */
    public boolean others();

    /**
     * 접속한 peer에게 정보를 전달한다.
     *
     * @param target 접속할 peer ID
     * @param data   전달할 data
     */
    public boolean userdefined(String[] target, String data);

    /**
     * 접속한 peer에게 sdp를 전달한다.
     *
     * @param target 접속할 peer ID
     * @param type   sdp 유형
     * @param data   전달할 sdp data
     */
    public boolean sendSdp(String target, String type, JSONObject data);

    /**
     * 접속한 peer에게 candidate를 전달한다.
     *
     * @param target    접속할 peer ID
     * @param sdpMid    peer와 연결을 위한 sdp id
     * @param candidate peer와 연결을 위한 candidiate 정보
     */
    public boolean sendCandidate(String target, String sdpMid, JSONObject candidate);

    /**
     * PlayRTC peer 서버에 peer와의 연결을 종료 시킨다.
     *
     * @param target peer ID
     */
    public boolean peerClose(String target);

    /**
     * PlayRTC peer 서버와의 연결을 disconnection 시킨다.
     *
     * @param target peer ID
     */
    public boolean disconnectChannel(String target);

    /**
     * PlayRTC peer 서버에 channel의 삭제를 요청한다.
     *
     */
    public boolean deleteChannel();

    /**
     * PlayRTC peer 서버와의 연결을 종료시킨다.
     */
    public boolean close();

    /**
     * channeling 과의 dispose를 수행한다.
     *
     * @return 성공 시 true
     */
    public boolean dispose();

    /**
     * PlayRTC peer 서버에 heartbeat 메시지를 전달한다.
     */
    public boolean sendHealthCheck();

}
