/*
 * Mutable record of one ICE server's address and login. All three fields start null, and each
 * changes only through its own setter, with no validation.
 */
package com.weldano.playrtc.webrtc;

/**
 * ICE 서버(STUN/TURN) 정보
 */
public class ICEServer
{
  private String url        = null;
  private String username   = null;
  private String credential = null;

  public ICEServer()
  {
  }

  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url; }

  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }

  public String getCredential() { return credential; }
  public void setCredential(String credential) { this.credential = credential; }
}
