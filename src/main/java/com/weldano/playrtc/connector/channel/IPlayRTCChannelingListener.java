package com.weldano.playrtc.connector.channel;

import org.json.JSONObject;

/**
 * PlayRTCChanneling 과 관련된 event 를 받는다.
 *
 */
public interface IPlayRTCChannelingListener {

    /**
     * 채널링 오픈된 상태
     */
    public void onOpen();

    /**
     * 접속된 채널의 상태를 받는다.
     *
     * @param channelId channelId
     * @param others    접속한 peer 목록
     * @param constraints 접속할 peer에 대한 정보
     */
    public void onConnect(String channelId, JSONObject[]others, JSONObject constraints);

    /**
     * 채널링 서버에 peer가 접속했음을 알린다.
     *
     * @param others peer의 정보
     */
    public void onOtherConnect(JSONObject[]others);

    /**
     * 채널링 서버에 peer가 접속했음을 알린다 (재접속)
     *
     * @param others peer의 정보
     */
    public void onReConnect(JSONObject []others);

    /**
     * 채널링 서버에 peer가 접속했음을 알린다 (재접속)
     *
     * @param others peer의 정보
     */
    public void onOtherReConnect(JSONObject others);

    /**
     * 채널링 서버에 peer가 상대방을 호출하였음을 알린다.
     *
     * @param userId ready를 호출한 peer ID
     */
    public void onRing(String userId);

    /**
     * 채널링 서버에 peer가 응답하였음을 알린다.
     *
     * @param userId accept한 peer ID
     */
    public void onAccept(String userId);

    /**
     * 채널링 서버에 peer가 응답하였음을 알린다.
     *
     * @param userId reject한 peer ID
     */
    public void onReject(String userId);

    /**
     * 채널링 서버에 peer가 사용자 정의 메시지를 보냈음을 알린다.
     *
     * @param userId      사용자 정의 메시지를 보낸 peer ID
     * @param dataMessage 사용자 정의 메시지
     */
    public void onUserDefinedCommand(String userId, String dataMessage);

    /**
     * 현재까지 접속한 peer들을 받는다.
     *
     * @param others peer 목록
     */
    public void onOtherUsers(JSONObject[] others);

    /**
     * sdp message를 받는다.
     *
     * @param userId  message를 보낸 peer
     * @param type    sdp type
     * @param message sdp 정보
     */
    public void onReceiveSdp(String userId, String type, JSONObject message);

    /**
     * candidate message를 받는다.
     *
     * @param userId    message를 보낸 peer
     * @param candidate candidate 정보
     */
    public void onReceiveCandidate(String userId, JSONObject candidate);

    /**
     * 접속한 서버와의 연결이 종료 되었음을 알린다.
     */
    public void onClose();

    /**
     * 연결된 Peer 에서 연결이 종료 되었음을 알린다
     * @param userId 연결이 종료된 peer ID
     */
    public void onCloseOther(String userId);

    /**
     * Peer 에서 연결 종료를 request/response 루틴으로 종료 되었음을 알린다
     * @param userId 연결이 종료된 peer ID
     */
    public void onPeerClose(String userId);

    /**
     * 접속한 서버와의 연결이 종료 되었음을 알린다.
     */
    public void onDisconnect();

    /**
     * 채널링 오류를 알린다.
     *
     * @param channelId 접속한 channel Id
     * @param step      Channeling Status
     * @param code      오류 code
     * @param msg       오류 message
     */
    public void onError(String channelId, IPlayRTCChannelingAdapter.PlayRTCChannelingStatus step, IPlayRTCChannelingAdapter.PlayRTCChannelingCode code, String msg);

}
