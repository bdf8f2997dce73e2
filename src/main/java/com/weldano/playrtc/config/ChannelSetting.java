/*
 * Stores the channel URL read from a server reply and a ring flag that only the setter changes.
 */
package com.weldano.playrtc.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class ChannelSetting - 채널정보 설정값
 *
 * @hide
 */
public class ChannelSetting
{
  private String url    = "";     // 채널 url 접속정보
  private boolean ring  = false;
  
  public ChannelSetting()
  {
  }
  
  public void setChannelInfo( JSONObject oConfigInfo ) throws JSONException
  {
    // Throws JSONException when "channelUrl" is absent, leaving the previous URL in place.
    this.url = oConfigInfo.getString( "channelUrl" );
  }
  
  public String getUrl() { return url; }
  
  public boolean isRing() { return ring; }
  public void setRing(boolean ring) { this.ring = ring; }
}
