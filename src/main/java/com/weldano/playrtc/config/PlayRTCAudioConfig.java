/*
 * Abstract contract of boolean switches for audio in a PlayRTC configuration; each setter takes
 * only an enable flag and returns nothing, so concrete subclasses hold the state.
 */
package com.weldano.playrtc.config;

/**
 * PlayRTC Audio 설정값을 설정하기 위한 클래스이다.
 * @see PlayRTCConfig
 */
public abstract class PlayRTCAudioConfig
{
  public abstract void setEnable(boolean enable);
  public abstract void setAudioManagerEnable(boolean enable);
  public abstract void setEchoCancellationEnable(boolean enable);
  public abstract void setAutoGainControlEnable(boolean enable);
  public abstract void setNoiseSuppressionEnable(boolean enable);
  public abstract void setHighpassFilterEnable(boolean enable);
}
