package com.weldano.playrtc.config;

/**
 * PlayRTC ICE Server 설정값을 설정하기 위한 클래스이다. (STUN/TURN)
 * @see PlayRTCConfig
 * @see com.weldano.playrtc.PlayRTCICEServer
 */
public abstract class PlayRTCICEServerConfig
{
  /**
   * Once a server is added here, only user-added servers are used.
   */
  public abstract void add(String url, String username, String credential);
}
