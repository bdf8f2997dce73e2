package com.weldano.playrtc.config;

/**
 * PlayRTC BandWidth 설정값을 설정하기 위한 클래스이다.
 * @see PlayRTCConfig
 */
public abstract class PlayRTCBandWidthConfig
{
  /**
   * 비디오 BandWidth 설정에 대한 최대 값을 설정한다.
   * @param videoBitrateKbps
   */
  public abstract void setVideoBitrateKbps(int videoBitrateKbps);
  
  /**
   * 오디오 BandWidth 설정에 대한 최대 값을 설정한다.
   * @param audioBitrateKbps
   */
  public abstract void setAudioBitrateKbps(int audioBitrateKbps);
  
  /**
   * 데이터 채널 BandWidth 설정에 대한 최대 값을 설정한다.
   * @param dataBitrateKbps
   */
  public abstract void setDataBitrateKbps(int dataBitrateKbps);
}
