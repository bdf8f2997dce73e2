package com.weldano.playrtc;

/**
 * PlayRTC 통계 정보 인터페이스.
 */
public interface PlayRTCStatsReport
{
  /* 등급과 값 */
  interface RatingValue {
    /**
     * The level is a grade derived from the raw value that getValue returns.
     */
    int getLevel();
    float getValue();
  };
  
  /**
   * Returns the local candidate interface.
   */
  String getLocalCandidate();
  
  /**
   * This is the remote counterpart of getLocalCandidate.
   */
  String getRemoteCandidate();
  
  /**
   * Stream Video Local Width
   */
  int getLocalFrameWidth();
  
  /**
   * Stream Video Local Height
   */
  int getLocalFrameHeight();
  
  /**
   * Stream Video Remote Width
   */
  int getRemoteFrameWidth();
  
  /**
   * Stream Video Remote Height
   */
  int getRemoteFrameHeight();
  
  /**
   * Stream Video Local FPS
   */
  int getLocalFrameRate();
  
  /**
   * Stream Video Remote FPS
   */
  int getRemoteFrameRate();
  
  /**
   * Returns the available outgoing bandwidth.
   */
  int getAvailableSendBandwidth();
  
  /**
   * Returns the available incoming bandwidth.
   */
  int getAvailableReceiveBandwidth();
  
  /**
   * Returns the round trip time (RTT) for a packet.
   */
  int getRtt();
  
  /**
   * This grades the value returned by getRtt.
   */
  RatingValue getRttRating();
  
  RatingValue getFractionRating();
  
  /**
   * The fraction lost of the local audio stream, as a grade and a value.
   */
  RatingValue getLocalAudioFractionLost();
  
  RatingValue getLocalVideoFractionLost();
  
  RatingValue getRemoteAudioFractionLost();
  
  RatingValue getRemoteVideoFractionLost();
  
}
