/*
 * Holds the runtime environment the SDK passes around: device strings from android.os.Build, the
 * active configuration and Android Context, the SDK environment, and shared state. The service
 * host and both packet-loss lists are static, so all instances share them.
 */
package com.weldano.playrtc;

import android.content.Context;
import android.os.Build;

import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;

import java.util.ArrayList;

/**
 * PlayRTC 내부에서 사용 되는 시스템 환경 값을 정의한 클래스<br>
 * 해당 클래스는 SDK 내부에서만 사용한다.
 */
public class PlayRTCContext
{
  public static final String   PLATFORM_TYPE  = "android";
  public static final String   BROWSER_TYPE   = "";
  public static final String   BROWSER_VERSION= "";
  public static final String   SDK_VERSION    = "2.2.4";
  public static final String   SDK_TYPE       = "native";
  public static final int    MIN_SDK_VERSION  = 11;
  public static final long   TURN_INTERVAL    = 40*1000; // turn 체크 주기 40sec
  
  private static String ServiceHost = "https://service-host.example/v3/rtc";
   
  private PlayRTCConfigImpl config = null;
  private boolean devMode = false;
  private String osInfo = null;
  private String device = null;
  private String networkType = "wf";  // 접스응답에 따라 변경함.
  private Context context = null;
  private SDKEnvInfo sdkEnv;  // 환경셋팅 관련 정보
  /**
   * Shared across all instances; the setters below append to these lists and nothing in this class
   * removes entries.
   */
  private static ArrayList<FractionLost> AFLost = new ArrayList<FractionLost>();
  private static ArrayList<FractionLost> VFLost = new ArrayList<FractionLost>();
  
  public PlayRTCContext()
  {
    this.osInfo = Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL;
    // Strips every hyphen from the model name, so a model of "AB-12-C" gives "AB12C".
    this.device = Build.MODEL.replaceAll("-", "");
  }
  
  public int getOsBuildVersion() { return Build.VERSION.SDK_INT; }
  public String getOsInfo() { return this.osInfo; }
  public String getDeviceInfo() { return this.device; }
  public String getDeviceModel() { return Build.MODEL; }
  /**
   * Reads through sdkEnv, which stays null until setSdkEnv is called, so calling this earlier
   * throws NullPointerException.
   */
  public String getSDKInfo() { return this.getSdkEnv().getSdkVersion(); }
  public String getServiceHost() { return ServiceHost; }
  public void setServiceHost(String serviceHost) { PlayRTCContext.ServiceHost = serviceHost; }
  public boolean isDevMode() { return devMode; }
  public void setDevMode(boolean devMode) { this.devMode = devMode; }
  public PlayRTCConfigImpl getConfig() { return this.config; }
  public void setConfig(PlayRTCConfigImpl config)
  {
    // Also replaces the stored Android Context with the config's one, so a context set earlier
    // through setContext is overwritten; call setContext afterwards to keep a different one.
    this.config = config;
    this.context = config.getContext();
  }

  public String getNetworkType() { return this.networkType; }
  public void setNetworkType(String type) { this.networkType = type; }

  public Context getContext(){  return this.context; }
  public void setContext(Context context)
  {
    this.context = context;
  }

  public SDKEnvInfo getSdkEnv() { return sdkEnv; }
  
  public void setSdkEnv(SDKEnvInfo env) { sdkEnv = env; }

  public static ArrayList<FractionLost> getAudioFractionLost() {
    // Returns the live shared list, not a copy, so a caller's changes are seen by every instance.
    return AFLost;
  }

  public static void setAudioFractionLost(ArrayList<FractionLost> flosts) {
    AFLost.addAll(flosts);
  }

  public static ArrayList<FractionLost> getVideoFractionLost() {
    return VFLost;
  }

  public static void setVideoFractionLost(ArrayList<FractionLost> flosts) {
    VFLost.addAll(flosts);
  }
}
