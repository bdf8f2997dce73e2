package com.weldano.playrtc.config;

/**
 * PlayRTC Data 설정값을 설정하기 위한 클래스이다.
 * @see PlayRTCConfig
 */
public abstract class PlayRTCDataConfig
{
  /**
   * This enables or disables the data channel.
   */
  public abstract void setEnable(boolean enable);
}
