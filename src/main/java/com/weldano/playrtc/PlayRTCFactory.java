package com.weldano.playrtc;

import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;

/**
 * PlayRTC 사용을 위한 인스턴스를 생성한다.
 * <pre>
 * PlayRTCFactory 를 이용해 PlayRTC 서비스를 사용하기 위해 필요한 값들을 PlayRTCConfig 객체에 설정한 후 
 * PlayRTC 객체의 instance를 생성할 수 있다. 
 * <code>
 * // Const values to enable PlayRTC service.
 * String projectId = "YOUR_PROJECT_ID";
 * String token = "YOUR_TOKEN";
 * 
 * // Create PlayRTCConfig instance of PlayRTCFactory.
 * PlayRTCConfig config = PlayRTCFactory.createConfig();
 * 
 * // Create PlayRTC Instance
 * PlayRTC playrtc = PlayRTCFactory.createPlayRTC(config, this);
 * </code>
 * @see PlayRTCConfig
 * @see PlayRTCObserver
 * @see PlayRTC
 * </pre>
 */
public class PlayRTCFactory
{
  /**
   * PlayRTC 사용을 위한 기본 설정값이 있는 PlayRTCConfig 객체를 생성한다.
   * @return PlayRTCConfig PlayRTC인스턴스를 생성하기위한 설정값 객체
   * @see PlayRTCConfig
   */
  public static PlayRTCConfig createConfig()
  {
    // The returned config already holds defaults. Callers only need to override what they change.
    return PlayRTCConfigImpl.newInstance();  
  }
  
  /**
   * 설정된 settings 정보를 기반으로 PlayRTC 객체를 생성한다.
   * @param settings 설정값
   * @param listener PlayRTC 이벤트를 처리할 콜백 리스너
   * @return PlayRTC 객체
   * @throws UnsupportedPlatformVersionException 
   * @throws RequiredParameterMissingException 
   */
  public static PlayRTC newInstance( PlayRTCSettings settings, PlayRTCObserver listener ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException { return PlayRTCImpl.newInstance(settings, listener); }
  
  /**
   * 설정된 config 정보를 기반으로 PlayRTC 객체를 생성한다.
   * @param config 설정값
   * @param listener PlayRTC 이벤트를 처리할 콜백 리스너
   * @return PlayRTC 객체
   * @throws UnsupportedPlatformVersionException 
   * @throws RequiredParameterMissingException 
   */
  public static PlayRTC createPlayRTC(PlayRTCConfig config, PlayRTCObserver listener) throws UnsupportedPlatformVersionException, RequiredParameterMissingException { return PlayRTCImpl.newInstance(config, listener); }
  
}
