/*
 * Keeps two ICE server lists, one filled by the user through add and one rebuilt from a service
 * reply through setIceInfo, reset and resetAdd. getList and toPrintString see the service list
 * only while the user list is empty, so any user entry hides every service entry.
 */
package com.weldano.playrtc.config;

import com.weldano.playrtc.PlayRTCICEServer;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class ICEServerSetting - ICE-Server(STUN/TURN)<p>
 *
 * PlayRTC에 사용되는 STUN, TURN 서버 설정값 <p>
 * 사용자가 추가한 서버가 있으면 그 목록만 사용하고, 없으면 서비스에서 받은 서버 목록을 사용한다.
 */
public class ICEServerSetting
{
  private LinkedList<PlayRTCICEServer> userList = null;
  private LinkedList<PlayRTCICEServer> serviceList = null;
  
  public ICEServerSetting()
  {
    userList = new LinkedList<PlayRTCICEServer>();
    serviceList = new LinkedList<PlayRTCICEServer>();
  }
  
  /**
   * Builds a new list on each call; for example two user servers and one service server yield just
   * the two user servers. The server objects themselves are shared, not copied.
   */
  public LinkedList<PlayRTCICEServer> getList() {
    LinkedList<PlayRTCICEServer> list = new LinkedList<PlayRTCICEServer>();
    
    list.addAll( this.userList );
    if( this.userList.size() == 0 ) {
      list.addAll( this.serviceList );
    }
    return list;
  }

  public synchronized void add(String url, String username, String credential)
  {
    PlayRTCICEServer iceServer = new PlayRTCICEServer();
    iceServer.setUrl( url );
    iceServer.setCredential( credential );
    iceServer.setUsername( username );
    this.userList.add( iceServer );
  }
  
  /**
   * Clears only the service list; servers added through add survive.
   */
  public synchronized void reset()
  {
    if( this.serviceList != null ) {
      this.serviceList.clear();
    }
  }

  public synchronized void resetAdd(String url, String username, String credential)
  {
    PlayRTCICEServer iceServer = new PlayRTCICEServer();
    iceServer.setUrl( url );
    iceServer.setCredential( credential );
    iceServer.setUsername( username );
    this.serviceList.add( iceServer );
  }

  public String toPrintString()
  {
    StringBuilder sb = new StringBuilder();
    
    LinkedList<PlayRTCICEServer> list = this.getList();
    
    int cnt = list.size();
    // Entries are appended with no separator between servers, and the credential is written out as
    // stored.
    for( int i=0; i<cnt; i++ )
    {
      PlayRTCICEServer server = list.get(i);
      sb
        .append("url[").append( server.getUrl() ).append("] ")
        .append("username[").append( server.getUsername() ).append("] ")
        .append("credential[").append( server.getCredential() ).append("]")
      ;
    }
    return sb.toString();
  }

  public void setIceInfo( JSONObject oServers ) throws JSONException
  {
    // Clearing first makes each reply replace the earlier service servers rather than add to them;
    // a reply without "turnserver" or "turnIp" leaves the service list empty.
    this.reset();
    JSONObject oTurn = null;
    if( oServers.has("turnserver") ) {
      oTurn = oServers.getJSONObject( "turnserver" );
    }
    if( oTurn != null )
    {
      String url = null;
      if( oTurn.has("turnIp") ) {
        url = oTurn.getString( "turnIp" );
      }

      String port = null;
      if( oTurn.has("turnPort") ) {
        port = oTurn.getString( "turnPort" );
      }

      // A missing turnId or turnPw becomes an empty string, not null.
      String username = "";
      if( oTurn.has( "turnId" ) ){
        username = oTurn.getString( "turnId" );
      }

      String credential = "";
      if( oTurn.has( "turnPw" ) ){
        credential = oTurn.getString( "turnPw" );
      }
      
      // With turnIp "h" and turnPort "p" the resulting URL is "turn:h:p".
      if( url != null )
      {
        // A reply without a port gives a URL without one, so the default TURN port applies.
        String turnUrl = (port == null) ? String.format("turn:%s", url) : String.format("turn:%s:%s", url, port);
        this.resetAdd( turnUrl, username, credential );
      }
    }
  }
  
}
