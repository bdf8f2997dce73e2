/*
 * Holds six text fields that describe where the SDK runs. Each field is read and written through a
 * plain getter and setter pair with no checks or links between fields.
 */
package com.weldano.playrtc;

/**
 * SDK 실행 환경 정보 (platform, browser, network, sdk)
 * Values are "" until set, since org.json drops null values from the messages they go into.
 */
public class SDKEnvInfo
{
  /**
   * The setters store whatever they receive, so passing null replaces the empty-string default and
   * leaves that field null.
   */
  private String platformType   = "";
  private String browserType    = "";
  private String browserVersion = "";
  private String networkType    = "";
  private String sdkType        = "";
  private String sdkVersion     = "";

  public String getPlatformType() { return platformType; }
  public void setPlatformType(String platformType) { this.platformType = platformType; }

  public String getBrowserType() { return browserType; }
  public void setBrowserType(String browserType) { this.browserType = browserType; }

  public String getBrowserVersion() { return browserVersion; }
  public void setBrowserVersion(String browserVersion) { this.browserVersion = browserVersion; }

  public String getNetworkType() { return networkType; }
  public void setNetworkType(String networkType) { this.networkType = networkType; }

  public String getSdkType() { return sdkType; }
  public void setSdkType(String sdkType) { this.sdkType = sdkType; }

  public String getSdkVersion() { return sdkVersion; }
  public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
}
