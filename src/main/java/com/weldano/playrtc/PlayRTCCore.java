/*
 * Configures the inherited WebRTC factory from a PlayRTC configuration: the constructor gives the
 * superclass the ICE server list, video and audio enable flags and console log level, and
 * resetIceServers later replaces the ICE list from another configuration, both through
 * convertIceList.
 */
package com.weldano.playrtc;

import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.webrtc.ICEServer;
import com.weldano.playrtc.webrtc.WebRTCFactory;

import java.util.LinkedList;

import org.webrtc.PeerConnectionFactory;

public class PlayRTCCore extends WebRTCFactory
{
  /**
   * Constructor
   * @param context
   */
  @SuppressWarnings("javadoc")
  public PlayRTCCore(PlayRTCContext context)
  {
    super(context);
    
    // Requires setConfig to have run on the context first, since getConfig() is dereferenced here
    // and below.
    LinkedList<ICEServer> iceServers = this.convertIceList( context.getConfig() );
    super.setIceServers(iceServers);
    
    // The casts assume the config's video, audio and console-log members are the Impl classes; any
    // other subclass throws ClassCastException.
    PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)context.getConfig().video;
    PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)context.getConfig().audio;
    PlayRTCLogConfigImpl.ConsoleLogConfigImpl logConsoleConfig = (PlayRTCLogConfigImpl.ConsoleLogConfigImpl)context.getConfig().log.console;
    
    super.setMediaEnable( videoConfig.isEnable(), audioConfig.isEnable() );
    super.setConsoleLogLevel( logConsoleConfig.getLevel() );
  }
  
  /**
   * 웹RTC Factory 인스턴스를 반환한다.
   * @return org.webrtc.PeerConnectionFactory
   * @see org.webrtc.PeerConnectionFactory
   */
  public PeerConnectionFactory getFactory()
  {
    return this.factory;
  }
  
  /**
   * IceServer 정보를 재설정한다.
   * @param config
   */
  public void resetIceServers(PlayRTCConfigImpl config)
  {
    LinkedList<ICEServer> iceServers = this.convertIceList( config );
    super.resetIceServers(iceServers);
  }
  
  /**
   * Copies each entry into a new list typed by the base class, because a
   * LinkedList<PlayRTCICEServer> cannot be passed where LinkedList<ICEServer> is expected; server
   * order is kept.
   */
  private LinkedList<ICEServer> convertIceList(PlayRTCConfigImpl config)
  {
    PlayRTCICEServerConfigImpl iceServers = (PlayRTCICEServerConfigImpl)config.iceServers;
    
    LinkedList<ICEServer> list = new LinkedList<ICEServer>();
    LinkedList<PlayRTCICEServer> servers = iceServers.getList();
    int cnt = servers.size();
    for( int i=0; i<cnt; i++ )
    {
      list.add( servers.get(i) );
    }
    
    return list;
  }
}
