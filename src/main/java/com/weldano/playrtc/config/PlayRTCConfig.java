package com.weldano.playrtc.config;

import android.content.Context;

/**
 * PlayRTC 인스턴스 생성에 필요한 설정값 class
 * PlayRTCFactory.createConfig 로 기본값이 설정된 객체를 얻는다.
 * @see com.weldano.playrtc.PlayRTCFactory
 */
public abstract class PlayRTCConfig
{
  /** 비디오 설정 */
  public PlayRTCVideoConfig video;
  /** 오디오 설정 */
  public PlayRTCAudioConfig audio;
  /** 데이터 채널 설정 */
  public PlayRTCDataConfig data;
  /** BandWidth 설정 */
  public PlayRTCBandWidthConfig bandwidth;
  /** 로그 설정 */
  public PlayRTCLogConfig log;
  /** ICE 서버 설정 (STUN/TURN) */
  public PlayRTCICEServerConfig iceServers;

  /**
   * 안드로이드 Context 설정 (필수)
   */
  public abstract void setAndroidContext(Context context);

  /**
   * 서비스 프로젝트 아이디 설정
   */
  public abstract void setProjectId(String projectId);

  /**
   * 서비스 요청 시 전달할 HTTP Referer 설정
   */
  public abstract void setHttpReferer(String httpReferer);

  /**
   * 서비스 라이선스 설정
   */
  public abstract void setTDCLicense(String license);

  /**
   * 채널 입장 시 상대방의 수락(ring)을 받을지 설정
   */
  public abstract void setRingEnable(boolean enable);
}
