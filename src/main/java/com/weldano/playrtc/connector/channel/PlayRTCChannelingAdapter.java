package com.weldano.playrtc.connector.channel;

import com.weldano.playrtc.SDKEnvInfo;

import org.json.JSONObject;

/**
 * Signaling-server operations; results arrive through the listener set by setListener.
 */
public interface PlayRTCChannelingAdapter {
    //채널 이벤트 상태 구분값
    public enum PlayRTCChannelingStatus {
        /**
         * Value before any step has run.
         */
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
	    CLOSE;
    }

    //채널 이벤트 에러 구분값
    public enum PlayRTCChannelingCode {
        /**
         * Value used when there is no error.
         */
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

	    //정의되지 않은 API scheme
        UNKNOWN_URI,
        PEER_BAD_CLOSE
	}

    /**
     * 사용자 ID를 반환한다.
     * @return  사용자 ID
     */
    public String getUserId();
    /**
     * 현재 채널이벤트 상태를 반환한다.
     * @return  컨넥터 실행 상태값
     */
    public PlayRTCChannelingStatus getStep();

    /**
     * 채널 이벤트를 호출받는 리스너를 등록한다.
     * @param channelingListener    채널 이벤트 리스너
     */
    public void setListener(PlayRTCChannelingListener channelingListener);

    /**
     * 시그널링서버 API를 호출한다.
     * @param apiUrl    시그널링 URL
     */
    public void open(String apiUrl);

    /**
     * 시그널링서버에 접속한다.
     * @param projectId 프로젝트 ID
     * @param channelId 채널 ID
     * @param token     토큰
     * @param userInfo  단말정보
     * @return          실행결과
     */
    public boolean connect(String projectId, String channelId, String token, SDKEnvInfo userInfo);

    /**
     * 시그널링서버에 재접속한다.
     * @param projectId 프로젝트 ID
     * @param channelId 채널 ID
     * @param token     토큰
     * @param userInfo  단말정보
     * @return          실행결과
     */
    public boolean reconnect(String projectId, String channelId, String token, SDKEnvInfo userInfo);

    /**
     * 상대방에게 컨넥션을 요청한다.
     * @param peerId 피어 ID
     * @return       실행결과
     */
    public boolean ready(String peerId);

    /**
     * 컨넥션 요청을 수락한다.
     * @param peerId 피어 ID
     * @return       실행결과
     */
    public boolean accept(String peerId);

    /**
     * 컨넥션 요청을 거절한다.
     * @param peerId 피어 ID
     * @return       실행결과
     */
    public boolean reject(String peerId);

    /**
     * 접속되어 있는 Peer 목록을 요청한다.
     * @return      실행결과
     */
    public boolean others();

    /**
     * 사용자 정의 메시지를 상대방에게 전달한다.
     * @param peerId    피어ID 집합
     * @param data      전달할 메시지
     * @return      실행결과
     */
    public boolean userdefined(String[] peerId, String data);

    /**
     * offer,answer 정보를 상대방 단말에게 전달한다.
     * @param peerId    피어ID
     * @param type      메시지 타입
     * @param data      전달할 메시지
     * @return          실행결과
     */
    public boolean sendSdp(String peerId, String type, JSONObject data);

    /**
     * candidate 정보를 상대방 단말에게 전달한다.
     * @param peerId    피어ID
     * @param data      전달할 메시지
     * @return          실행결과
     */
    public boolean sendCandidate(String peerId, String stripe, JSONObject data);

    /**
     * 특정 Peer와 연결을 끊는다.
     * @param peerId    접속 끊고자하는 peerId
     * @return          실행결과
     */
    public boolean peerClose(String peerId);

    /**
     * 시그널링서버와 접속을 끊는다.
     * @return      실행결과
     */
    public boolean disconnectChannel();

    /**
     * 채널을 삭제한다.
     * @return      실행결과
     */
    public boolean deleteChannel();

    /**
     * 해당 채널이벤트 작업을 종료한다.
     * @return      실행결과
     */
    public boolean close();

    /**
     * 해당 채널이벤트를 삭제한다.
     *
     */
    public boolean dispose();

    /**
     * 시그널링서버에 헬스체크 메시지를 전송한다.
     * @return      실행결과
     */
    public boolean sendHealthCheck();

}
