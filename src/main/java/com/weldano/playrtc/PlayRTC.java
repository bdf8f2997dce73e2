package com.weldano.playrtc;

import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredConfigMissingException;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

import org.json.JSONObject;

/**
 * PlayRTC 인터페이스
 * <pre>
 * PlayRTC 기능을 사용하기 위한 인터페이스 입니다.
 * {@link PlayRTCFactory#newInstance(PlayRTCSettings, com.weldano.playrtc.observer.PlayRTCObserver)}를 통해 PlayRTC 객체를 생성할 수 있습니다.
 * 최초 PlayRTC 생성 이후 채널에 접속하기 위해서는  {@link #createChannel(JSONObject)} 또는 {@link #connectChannel(String, JSONObject)} 
 * 메소드를 사용하여 채널 생성 및 접속을 수행할 수 있습니다.
 * {@link #accept(String)}, {@link #reject(String)} 을 통해 채널 참여 여부를 결정할수 있습니다.
 * </pre>
 */
public interface PlayRTC
{
  
  /**
   * PlayRTC 코드 정의
   */
  public enum PlayRTCCode
  {
    /**
     * Every code except None reports a failure; the trailing comments name the condition each one
     * covers.
     */
    None,                       // 정상
    MissingParameter,           // Parameter missing
    InvalidParameter,           // Parameter invalid
    VersionUnsupported,         // WebRTC API or CanvasDraw 분석 기능 등을 사용할 수 없는 환경
    InitializeFail,
    MediaUnsupported,           // WebRTC 기능 사용 불가
    MediaResolution,            // WebRTC 정의되지 않은 Resolution 사용
    MediaCreationFail,          // createOffer, createAnswer, setLocalDescription, setRemoteDescription 에러
    ConnectionFail,             // Nag 통신 에러
    DisconnectFail,             // Peer연결 해제에러
    SendRequestFail,            // Message 전송 에러
    MessageSyntax,              // Signal Message Syntex 에러
    ProjectIdInvalid,           // ProjectId 유효성 확인 에러
    TokenInavlid,               // Token 유효성 확인 에러
    TokenExpired,               // Token 만료됨
    ChannelIdInvalid,           // 채널 유효성 확인 에러
    ServiceError,               // 서버 에러
    PeerMaxCount,               // 연결 가능한 Peer최대 수를 초과
    PeerIdInvalid,              // 접속자 유효성 확인 에러
    PeerIdAlready,              // 동일한 PeerID가 존재
    PeerInternalError,
    PeerConnectionFail,
    SdpCreationFail,            // Sdp생성/등록관련 에러
    SdpRegistrationFail,
    DataChannelCreationFail,    // DataChannel 생성 에러
    NotConnect,                 // 서버에 연결되지 않음
    ConnectAlready,             // 서버에 연결되어 있는 상태
    MediaChangeFail             // MediaChange에러
  }
  
  /**
   * PlayRTC Status 코드 정의
   */
  public enum PlayRTCStatus
  {
    /**
     * Each value is a single bit, so statuses can be OR-ed into one int mask. The trailing index
     * is the bit position: Ring is 0x0040, bit 6.
     */
    None(0x0000),                 // 0 리셋
    /**
     * Bit 0 (0x0001) is never used. Initialize starts at bit 1, so None (0) is the only value with
     * no bits set.
     */
    Initialize(0x0002),           // 1 초기화
    ChannelStart(0x0004),         // 2 채널생성
    ChannelConnect(0x0008),       // 3 채널접속
    LocalMedia(0x0010),           // 4 Local미디어
    Channeling(0x0020),           // 5 Peer대기
    Ring(0x0040),                 // 6 Peer벨신호
    PeerCreation(0x0080),         // 7 Peer생성
    Signaling(0x0100),            // 8 Signaling완료
    PeerConnecting(0x0200),       // 9 ICE Negotiation진행
    PeerDataChannel(0x0400),      // 10 DataChannel생성
    PeerMedia(0x0800),            // 11 Peer미디어
    PeerSuccess(0x1000),          // 12 Peer접속성공
    PeerConnected(0x2000),        // 13 1명이상의 Peer와 연결됨
    PeerDisconnected(0x4000),     // 14 Peer연결 해제
    PeerClosed(0x8000),           // 15 Peer Close
    /**
     * From here on the values pass 16 bits. They still fit in an int up to NetworkDisconnected at
     * bit 20.
     */
    UserCommand(0x10000),         // 16 사용자정의 메시지(마크 또는 기타 메시지)를 수신
    ChannelDisconnected(0x20000), // 17 채널 접속 해제
    Closed(0x40000),              // 18 Close
    NetworkConnected(0x80000),    // 19 네트워크연결
    NetworkDisconnected(0x100000);// 20 네트워크 끊김
    
    /**
     * This field is public and not final, so callers can change it; code that tests masks should
     * read it and not rely on the constant.
     */
    public int value;
    
    private PlayRTCStatus( int value )
    {
      this.value = value;
    }
    
  };
  
  /**
   * 오디오 연결 유형을 정의한다.
   */
  public enum PlayRTCAudioType
  {
    /**
     * AudioNone is used when the audio route is unknown, not only when there is none.
     */
    AudioNone,      //알수없음
    AudioReceiver,
    AudioSpeaker,
    AudioEarphone,
    AudioBluetooth
  };
  
  /**
   * PlayRTC를 종료한다.
   */
  public void close();
  
  /**
   * 현재 PlayRTC의 Version 정보를 반환한다.
   * @return String PlayRTC Version
   */
  public String getVersion();

  /**
   * PlayRTCSettings을 반환한다.
   * @return PlayRTCSettings
   */
  public PlayRTCSettings getSettings();
  
  /**
   * 현재 PlayRTC의 PeerId를 반환한다.
   * @return String PlayRTC PeerId
   */
  public String getPeerId();
  
  /**
   * 현재 PlayRTC의 PeerUid를 반환한다.
   * @return String PlayRTC PeerUid
   */
  public String getPeerUid();
  
  /**
   * 현재 PlayRTC의 채널 ID를 반환한다.
   * @return String PlayRTC 채널 ID
   */
  public String getChannelId();

  /**
   * LocalMedia을 반환한다.
   * @return PlayRTCMedia
   */
  public PlayRTCMedia getLocalMedia();
  
  /**
   * RemoteMedia를 반환한다.
   * @param peerId
   * @return PlayRTCMedia
   */
  public PlayRTCMedia getRemoteMedia(String peerId);
  
  /**
   * PlayRTCData를 반환한다.
   * @param peerId
   * @return PlayRTCData
   */
  public PlayRTCData getData(String peerId);
  
  /**
   * 채널을 생성한다.
   * @param oChannelInfo
   * null일 경우 default로 동작하되, options(JsonObject) 형태로 변수를 지정할 수 있다.
   *  {
   *    name      : "hello",                        // 채널명
   *    key       : "helloworld",                   // 채널비밀번호
   *    maxPeer   : "4",                            // 최대 접속 peer 수(2~20)
   *    role      : "explicit/auto/autoaccept"      // 호출(Call)모드: explicit(수락 필요), auto(벨신호), autoaccept(바로접속)
   *    tag       : "",                             // 채널속성
   * 
   *    //신규 options. 채널접속에 대한 사용자 인증
   *    auth: {
   *      token   : "ABCDE-GEDG",                   // 사용자 토큰
   *      uid     : "USERID",                       // 사용자 고유 ID
   *      uInfo   : "{"USERNAME":"playrtc", "PW":"---------"}",  //사용자 정보
   *      cInfo   : {"CUSTOM":"CUSTOM_DATA"}        // 특정 채널의 추가 기능이나 서비스와 연동을 위한 정보
   *    }
   *  }
   * @see #deleteChannel()
   */
  public void createChannel(JSONObject oChannelInfo) throws RequiredConfigMissingException;
  
  /**
   * 지정된 채널에 연결한다.
   * @param channelId 채널 아이디
   * @param oChannelInfo 채널 접속에 필요한 정보
   * options
   * {
   *    peerId : "PLAYRTC_USER01",      // optional 특정 Peer로 부터 온 요청만 처리(peerId 생략 시 모든 접속 요청 허용)
   *    peerUid : "PEER_INFO_DATA"      // optional peerUid 생략 시 peer 고유 uid 값 자동 부여
   *    
   *    //신규 options. 채널접속에 대한 사용자 인증
   *    auth: {
   *      token   : "ABCDE-GEDG",       // 사용자 토큰
   *      uid       : "USERID",         // 사용자 고유 ID
   *      uInfo   : "{"USERNAME":"playrtc", "PW":"---------"}",  //사용자 정보
   *      cInfo   : {"CUSTOM : "CUSTOM_DATA"}      // 특정 채널의 추가 기능이나 서비스와 연동을 위한 정보
   *    }
   *   
   * }
   * @see #disconnectChannel(String)
   */
  public void connectChannel(String channelId, JSONObject oChannelInfo) throws RequiredConfigMissingException;
  
  /**
   * 채널 접속 요청을 수락한다.
   * @param peerId The ID of the acceptor
   * @see #reject(String)
   */
  public void accept(String peerId);

  /**
   * 채널 접속 요청을 거부한다.
   * @param peerId The ID to deny
   * @see #accept(String)
   */
  public void reject(String peerId);

  /**
   * 현재 Peer자원을 다시 활성화 한다.
   * @see #pause()
   */
  @SuppressWarnings("javadoc")
  public void resume();

  /**
   * 현재 Peer자원을 일시 중지한다.
   * @see #resume()
   */
  @SuppressWarnings("javadoc")
  public void pause();
  
  /**
   * 현재 채널 접속을 강제로 끊는다.
   * @see #createChannel(JSONObject)
   * @see #connectChannel(String, JSONObject)
   */
  public void disconnectChannel(String peerId);
  
  /**
   * 채널을 삭제한다.
   * @see #createChannel(JSONObject)
   */
  public void deleteChannel();
  
  /**
   * 채널내의 Peer들에게 사용자 정의를 수행한다.
   * @param type 사용자 정의 타입
   * @param data 사용자 정의 데이터 text
   */
  public void userCommand(String type, String data);
  
  /**
   * 채널 서비스를 이용하여 채널 목록을 조회한다.
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @return 성공이면 true 실패면 false를 반환한다.
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   */
  public boolean getChannelList(PlayRTCServiceHelperListener listener);
  
  /**
   * 채널 서비스를 이용하여 지정한 채널정보를 조회한다.
   * @param channelId 채널 아이디
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   * @return 성공이면 true 실패면 false를 반환한다.
   */
  public boolean getChannel(String channelId, PlayRTCServiceHelperListener listener);
  
  /**
   * 채널 서비스를 이용하여 채널명으로 채널을 검색한다.
   * @param channelName 채널 명
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   * @return 성공이면 true 실패면 false를 반환한다.
   */
  public boolean searchChannelByName(String channelName, PlayRTCServiceHelperListener listener);
  
  /**
   * 채널 서비스를 이용하여 채널 ID로 채널을 검색한다.
   * @param channelId 채널아이디
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   * @return 성공이면 true 실패면 false를 반환한다.
   */
  public boolean searchChannelById(String channelId, PlayRTCServiceHelperListener listener);
  
  /**
   * 채널 서비스를 이용하여 채널에 접속한 Peer 목록을 조회한다.
   * @param channelId 채널 아이디
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   * @return 성공이면 true 실패면 false를 반환한다.
   */
  public boolean getPeerList(String channelId, PlayRTCServiceHelperListener listener);
  
  /**
   * 특정 Peer의 정보를 반환합니다.
   * @param channelId 채널 아이디
   * @param peerId 고유 아이디
   * @param listener 채널 목록 조회후 콜백 리스너 PlayRTCServiceHelperListener을 구현해야함
   * @see PlayRTCServiceHelperListener 채널 서비스 호출 결과 콜백 리스너
   * @return 성공이면 true 실패면 false를 반환한다.
   */
  public boolean getPeer(String channelId, String peerId, PlayRTCServiceHelperListener listener);

    /**
   * 후면 카메라가 존재할 경우 카메라를 전환한다.
   * @return True on success or false on error.
   */
  public boolean switchVideoCamera();
  
  /**
   * 오디오 연결 타입을 변경한다.
   * @param type 변경된 오디오 연결 타입{@link com.weldano.playrtc.PlayRTC.PlayRTCAudioType}
   */
  @SuppressWarnings("javadoc")
  public void notificationAudioType(PlayRTCAudioType type);
  
  /**
   * PlayRTC통계 정보 조회를 시작한다.
   * @param duration callback
   * @param listener PlayRTCStatsReportObserver을 구현해야한다.
   * @see PlayRTCStatsReportObserver
   * @see PlayRTCStatsReport
   */
  public void startStatsReport(long duration, PlayRTCStatsReportObserver listener);
  
  /**
   * PlayRTC통계 정보 조회를 중단한다.
   * @see PlayRTCStatsReportObserver
   * @see PlayRTCStatsReport
   */
  public void stopStatsReport();
  
  /**
   * 오디오 매니저를 시작한다.
   * @see #stopAudioManager()
   */
  @SuppressWarnings("javadoc")
  public void startAudioManager();
  
  /**
   * 오디오 매니저를 중단한다.
   * @see #startAudioManager()
   */
  @SuppressWarnings("javadoc")
  public void stopAudioManager();
  
  /**
   * 카메라 후면일 경우 플래시를 끄거나 켠다.
   * @see #isBackCameraFlashOn()
   */
  public boolean setBackCameraFlash(boolean on);
  
  /**
   * 현재 플래시의 상태를 반환한다.
   * @return boolean
   * @see #setBackCameraFlash(boolean)
   */
  public boolean isBackCameraFlashOn();
}
