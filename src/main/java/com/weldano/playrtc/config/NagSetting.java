/*
 * Holds the REST address taken from a signal configuration reply and the auth values taken from
 * another reply's "data" object.
 */
package com.weldano.playrtc.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class NagSetting - NAG 서버 REST 주소 및 인증 정보 설정값
 *
 * @hide
 */
public class NagSetting
{
  private String url = "";             // REST Host 접속 주소
  private String authExpires = "84600";       // 84600sec
  private String authToken = "";
  private String userName = "";
  private boolean hasInfo = false;
  
  public NagSetting(){}

  public String getNagRestUrl() { return url; }
  public String getAuthExpires() { return authExpires; }
  public String getAuthToken() { return authToken; }
  public String getUserName() { return userName; }
  public boolean hasInfo() { return hasInfo; }
  
  public void setSignalInfo( JSONObject oConfigInfo ) throws JSONException
  {
    // Throws JSONException when "nagRestUrl" is absent, and the old URL stays.
    url = oConfigInfo.getString( "nagRestUrl" );
  }
  public void setNagInfo( JSONObject oNagInfo ) throws JSONException
  {
    JSONObject oNagData = null;
    if( oNagInfo.has("data") ) {
      oNagData = oNagInfo.getJSONObject( "data" );
    }
    // Only a reply carrying "data" sets hasInfo, which nothing resets; each absent key keeps the
    // field's earlier or default value.
    if( oNagData != null )
    {
      hasInfo = true;
      
      if( oNagData.has("authExpires") ) { this.authExpires = oNagData.getString("authExpires"); }
      if( oNagData.has("authToken") ) { this.authToken = oNagData.getString("authToken"); }
      if( oNagData.has("userName") ) { this.userName = oNagData.getString("userName"); }
    }
  }
  
}
