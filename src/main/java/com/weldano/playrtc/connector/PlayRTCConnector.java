/*
 * Runs one call over a signalling channel with at most one remote WebRTC peer. connect opens the
 * channel adapter. Its callbacks in channelObserver then join the channel, create the local media
 * stream, build an OFFER or ANSWER peer, and pass SDP and ICE candidates between the adapter and
 * that peer. peerObserver turns peer events into PlayRTCConnectorStatus codes, media and data
 * objects for IPlayRTCConnectorObserver. Every path shares the status field, the flags
 * channelOpened, channelConnected and occurrenceError, and the single oPeerInfo record. A network
 * receiver, a repeating health check and a close-wait timer drive reconnection and shutdown.
 */
package com.weldano.playrtc.connector;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.PlayRTCCore;
import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.config.PlayRTCVideoConfig;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCDataConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.connector.channel.IPlayRTCChannelingAdapter;
import com.weldano.playrtc.connector.channel.IPlayRTCChannelingListener;
import com.weldano.playrtc.connector.channel.impl.DefaultChannelAdapterImpl;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.stream.impl.PlayRTCDataImpl;
import com.weldano.playrtc.stream.impl.PlayRTCMediaImpl;
import com.weldano.playrtc.util.PlayRTCPeerMonitor;
import com.weldano.playrtc.util.PlayRTCStatsReportImpl;
import com.weldano.playrtc.util.android.NetworkConnectivityChecker;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.android.TimerUtil;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.log.P2PLogParameter;
import com.weldano.playrtc.webrtc.WebRTCFactory;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.datachannel.WebRTCDataChannel;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * @class public class PlayRTCConnector
 * @brief PlayRTCChannel-RTCPeer-Connect , flow, Event Model Class .
 */


public class PlayRTCConnector implements NetworkConnectivityChecker.NetworkConnectivityListener {
	private static final String LOG_TAG = PlayRTCConnector.class.getSimpleName(); // Class Name

	/**
	 * Message kinds for sendNotiMessage: EVENT_HANDLER_ON_STATUS is delivered through
	 * onStatusChange and EVENT_HANDLER_ON_ERROR through onError.
	 */
	private static final int EVENT_HANDLER_ON_STATUS =  100; // Event Types Status
	private static final int EVENT_HANDLER_ON_ERROR  =  900; // Event Types Error

	/**
	 * Period of the repeating health-check timer built in startHealthTick: 1000 * 30 = 30000 ms
	 * between sendHealthCheck calls.
	 */
	private static final long HEALTH_INTERVAL = 1000 * 30; // 30 sec
	/**
	 * Delay of the one-shot timer armed by disconnectChannel and deleteChannel: 2000 ms after the
	 * request, channelObserver.onClose runs even if the adapter has not reported a close by then.
	 */
	private static final long CLOSE_WAIT_TIME = 1000 * 2;  // 2 sec
	
	private PlayRTCContext 				context 			= null; // PlayRTCContext
	private PlayRTCServiceHelperAdapter serviceHelper 		= null;
	private IPlayRTCChannelingAdapter	channelAdapter		= null; // Channel Adapter 
	private PlayRTCCore 				rtcCore				= null; // WebRTC core
	/**
	 * Passed to createPeerConnection and updateIce; nothing in this class assigns it, so it keeps
	 * its initial false.
	 */
	private boolean						rtpDataChannels		= false;
	/**
	 * private parameters
	 */
	private IPlayRTCConnectorObserver 	connectObserver 	= null; // Event listener
	/**
	 * The single remote-peer record, created once in the constructor and reused for every peer;
	 * onConnect and onOtherConnect refuse a second peer while its WebRTCPeer is set.
	 */
	private PeerInfo					oPeerInfo 			= null;
	/**
	 * Set when the local stream is ready in localMediaObserver and cleared in close; getLocalMedia
	 * returns null before and after.
	 */
	private PlayRTCMedia				localMedia			= null;
	
	private String				channelId 						= null;
	private String				token 							= null;
	private String				userPid 						= null;
	private String				userUid 						= null;
	/**
	 * Set on local media failure and on a null peer id in command, accept or reject; once true,
	 * onOpen, onConnect, onOtherConnect and onOtherUsers return at once. Nothing in this class
	 * clears it.
	 */
	private boolean				occurrenceError 				= false;
	/**
	 * True from onOpen until internalChannelClose; channelClose and close only tear the channel
	 * down while it is true.
	 */
	private boolean				channelOpened 					= false;
	/**
	 * True from onConnect until the adapter is disposed; onConnectivityStatusChange starts a
	 * reconnect only while it is true.
	 */
	private boolean				channelConnected 				= false;
	/**
	 * The last flow step reached, written by most methods and callbacks and passed into some
	 * onError calls.
	 */
	private int 				status 							= PlayRTCConnectorStatus.NONE;
	private PlayRTCPeerMonitor 	peerMonitor 					= null;
	private PlayRTCStatsReportImpl peerReport					= null;
	private NetworkConnectivityChecker networkConnectivity 		= null;
	/**
	 * Network type recorded at the last reconnection; onConnectivityStatusChange compares the next
	 * type with it to decide whether TURN credentials must be fetched again.
	 */
	private int					networkConnectedType			= NetworkConnectivityChecker.TYPE_NOT_CONNECTED; // android.net.ConnectivityManager
	/**
	 * Last connected flag seen from NetworkConnectivityChecker; an event carrying the same flag is
	 * ignored.
	 */
	private boolean				networkConnectivityStatus		= false;
	/**
	 * Set when a reconnect needs new ICE servers; onReconnect reads it once and clears it.
	 */
	private boolean				bResetPeerConnect 				= false;
	/**
	 * Repeating health-check timer; non-null only between startHealthTick and stopHealthTick.
	 */
	private TimerUtil			healthTick						= null;
	private TimerUtil			closeTimer						= null;

	/**
	 * Holds the state of the one remote peer: ids from the server, its environment, the last ICE
	 * state, the remote media, the data channel and the WebRTCPeer itself.
	 */
	private class PeerInfo {	// Peer Connection Info...
		private String peerId						= null;
		private String peerUid						= null;
		
		private SDKEnvInfo env						= null;
		/**
		 * Starts at NONE and is reset to NONE whenever a new peer is created;
		 * onPeerConnectionChange compares incoming states against it to find repeats.
		 */
		private WebRTCPeer.PeerIceConnectionState peerState 	= WebRTCPeer.PeerIceConnectionState.NONE;
		private PlayRTCData	data					= null;
		private PlayRTCMedia peerMedia				= null;
		private PeerInfo    oUserInfo				= null;
		private WebRTCPeer  oRtcPeer				= null;
		private boolean     dataChannelReady		= false;
		/**
		 * Decides between PEER_SUCCESS for the first CONNECTED state and PEER_CONNECTED for every
		 * later one.
		 */
		private boolean		hasPeerConnected 		= false;
		
		/**
		 * An empty SDKEnvInfo is built up front so getUserEnvData can fill it in place when the
		 * server sends an "env" object.
		 */
		public PeerInfo() 
		{
			env = new SDKEnvInfo();
		}
		
		public SDKEnvInfo getPeerEnv()
		{
			return env;
		}
		
		public void setPeerEnv(SDKEnvInfo env)
		{
			this.env = env;
		}
		
		public String getPeerId() 
		{
			return peerId;
		}

		public void setPeerId(String peerId) 
		{
			this.peerId = peerId;
		}

		public String getPeerUid() 
		{
			return peerUid;
		}

		public void setPeerUid(String peerUid)
		{
			this.peerUid = peerUid;
		}

		public boolean isDataChannelReady()
		{
			return dataChannelReady;
		}

		public void setDataChannelReady(boolean dataChannelReady)
		{
			this.dataChannelReady = dataChannelReady;
		}

		public void setData(PlayRTCData data)
		{
			this.data = data;
		}
		
		public PlayRTCData getData() 
		{
			return data;
		}

		public void setPeerMedia(PlayRTCMedia peerMedia)
		{
			this.peerMedia = peerMedia;
		}
		
		public PlayRTCMedia getPeerMedia() {
			return peerMedia;
		}
		
		public void setRtcPeer(WebRTCPeer rtcPeer)
		{
			oRtcPeer = rtcPeer;
		}

		public WebRTCPeer getRtcPeer()
		{
			return oRtcPeer;
		}
		
		public WebRTCPeer.PeerIceConnectionState getPeerState() 
		{
			return peerState;
		}

		public void setPeerState(WebRTCPeer.PeerIceConnectionState peerState)
		{
			this.peerState = peerState;
		}

		public boolean hasPeerConnected()
		{
			return hasPeerConnected;
		}

		public void setHasPeerConnected(boolean hasPeerConnected)
		{
			this.hasPeerConnected = hasPeerConnected;
		}	
	}

	/**
	 * MediaStream send, recevied event
	 */
	private PlayRTCMediaDelegate mediaDelegator = new PlayRTCMediaDelegate() {
		// Only a remote stream clears the stored peer media; closing the local stream leaves
		// localMedia as it is.
		@Override
		public void onMediaClose(String peerId, PlayRTCMedia.MediaSource media,
				MediaStream stream) 
		{
			if(media == PlayRTCMedia.MediaSource.Remote)
			{
				Logger.d(Logger.CF, LOG_TAG, "closed MediaStream[%s] ["+media+"]", peerId);
		    	oPeerInfo.setPeerMedia(null);
			}
		}	
	};
	
	/**
	 * DataChannel send, recevied event
	 */
	private PlayRTCDataDelegate dataDelegator = new PlayRTCDataDelegate() {
		// Closes the channel on the peer by its label; when closePeer has already disposed the
		// peer, the getRtcPeer check makes this a no-op.
		@Override
		public void onDataClose(String peerId, PlayRTCDataImpl dataChannel) 
		{
			if(oPeerInfo.getRtcPeer() != null)
			{
				// Data Channel Close
				oPeerInfo.getRtcPeer().closeDataChannel(dataChannel.getLabel());				
			}		
		}

		// Data-channel errors are accepted and ignored here; no event reaches the connector
		// observer.
		@Override
		public void onDataChannelError(String peerId, String label,
				int errorCode, String errorMessage) 
		{
			
		}
	};
	
	/**
	 * Receives the result of rtcCore.createLocalMediaStream, which onConnect starts.
	 */
	private WebRTCFactory.WebRTCLocalMediaObserver localMediaObserver =
			new WebRTCFactory.WebRTCLocalMediaObserver() {
		@Override
		public void onLocalMediaStreamFail(int error)
		{
			// Setting occurrenceError here makes later channel callbacks that check it return
			// early, although the channel itself stays open.
			occurrenceError = true;
			Logger.w(Logger.CF, LOG_TAG, "WebRTCLocalMediaObserver onLocalMediaStreamFail[%s]",
					(error == UNSUPPORTED_MEDIA)?"단말기 미디어 장치 미지원 ":"MediaStream 생성 실패");
			int errorCode;
			String errorMessage;
			// Maps the factory error to a connector code: UNSUPPORTED_RESOLUTION gives
			// MEDIA_RESOLUTION, UNSUPPORTED_MEDIA gives MEDIA_UNSUPPORTED, and any other value,
			// for example an unknown failure, gives MEDIA_CREATION_FAIL.
			if(error == UNSUPPORTED_RESOLUTION)
			{
				errorCode = PlayRTCConnectorCode.MEDIA_RESOLUTION;
				errorMessage = "Unsupported media resolution";
			}
			else if(error == UNSUPPORTED_MEDIA)
			{
				errorCode = PlayRTCConnectorCode.MEDIA_UNSUPPORTED;
				errorMessage = "Unsupported media device";
			}
			else
			{
				errorCode = PlayRTCConnectorCode.MEDIA_CREATION_FAIL;
				errorMessage = "Media Createtion Fail";
			}
			
			// The error event carries an empty target id and the LOCAL_MEDIA step, and is queued
			// 10 ms later.
			if(connectObserver != null)
			{
				/**
				 * Send ErrorEvent
				 */
				sendNotiMessage(EVENT_HANDLER_ON_ERROR, "", PlayRTCConnectorStatus.LOCAL_MEDIA, errorCode, errorMessage, 10);
			}		
		}

		@Override
		public void onReadyLocalMediaStream(MediaStream mediaStream) 
		{
			// onReadyLocalStream fires synchronously, before the PlayRTCMedia wrapper exists; the
			// wrapper and the LOCAL_MEDIA events follow below.
			if(connectObserver != null)
			{
				/**
				 * Send Event
				 */
				connectObserver.onReadyLocalStream();
			}
			
			if(connectObserver != null)
			{
				status = PlayRTCConnectorStatus.LOCAL_MEDIA;
				// The wrapper is stored first so getLocalMedia returns it; it carries userPid from
				// onConnect and the normalised uid.
				localMedia = new PlayRTCMediaImpl(mediaStream, userPid, getUserUid(), PlayRTCMedia.MediaSource.Local, mediaDelegator);
				
				// The posted task hands the same localMedia to onMediaStream and then queues the
				// LOCAL_MEDIA status 100 ms later.
				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run()
					{
						connectObserver.onMediaStream(userPid, localMedia);
						sendNotiMessage(EVENT_HANDLER_ON_STATUS, userPid, PlayRTCConnectorStatus.LOCAL_MEDIA, PlayRTCConnectorCode.NONE, "LOCAL_MEDIA", 100);
					}					
				});
			}
		}	
	};

	/**
	 * 
	 * @brief PlayRTC User UUID Get
	 * @return String
	 */
	public String getUserPid()
	{
		return userPid;
	}

	/**
	 * 
	 * @brief Login User UID Get
	 * @return String
	 */
	public String getUserUid()
	{
		// null and the literal "none" both come back as an empty string; for example a userUid of
		// "none" returns "".
		String uid = userUid;
		if(uid == null || uid.equals("none"))
			return "";
		return uid;
	}
	
	/**
	 * 
	 * @brief Peer User UID Get
	 * @return String
	 */
	public String getPeerUid(String peerId)
	{
		// The peerId argument is not used; the uid of the single stored peer is returned, with
		// null or "none" turned into "".
		String peerUid = oPeerInfo.getPeerUid();
		if(peerUid == null || peerUid.equals("none"))
			return "";
		return peerUid;
	}
	
	/**
	 * 
	 * @brief Get User Env Info
	 * @return SDKEnvInfo
	 */
	public SDKEnvInfo getPeerInfo(String peerId)
	{
		// The argument is not used; the environment of the single stored peer is returned.
		return oPeerInfo.getPeerEnv();
	}
	
 	/**
 	 * @brief WebRTC Stats Report Start
 	 * @param interval
 	 * @param observer
 	 */
	public void startStatsReport(long interval, PlayRTCStatsReportObserver observer)
	{
		// Stats are only requested while a peer exists; otherwise the call does nothing and the
		// observer is never called.
		if(oPeerInfo.getRtcPeer() != null)
		{
			peerReport.getStatsReport(oPeerInfo.getRtcPeer(), interval, observer);
		}
	}
	
 	/**
 	 * @brief WebRTC Stats Report Stop
 	 */
	public void stopStatsReport()
	{
		// Stops the report only while a peer exists; closePeer stops it on its own before
		// disposing the peer.
		if(oPeerInfo.getRtcPeer() != null)
		{
			peerReport.stopStatsReport();
		}
	}

	
	/**
	 * 
	 * @brief Stat Monitering 설정
	 * @param mntFileName
	 * @param interval
	 * @return boolean
	 */
	public boolean startStatMonitor(String mntFileName, long interval)
	{
		// The monitor starts whether or not a peer exists, using the current channelId and
		// userPid, which may still be null before connect and onConnect.
		boolean isStarted = peerMonitor.start(context.getOsInfo(), context.getDeviceInfo(), context.getSDKInfo(),
		                                      channelId, userPid, mntFileName, interval);
		// A peer that already exists is attached now; when none exists, none is attached here.
		if (oPeerInfo.getRtcPeer() != null)
			{peerMonitor.setPeer(oPeerInfo.getRtcPeer());}
		return isStarted;
	}
	
	/**
	 * 
	 * @brief Stat Monitering 종료
	 * @return boolean
	 */
	public boolean stopStatMonitor()
	{
		// Always reports success, whatever the monitor did.
		peerMonitor.stop();
		return true;
	}
	
	/**
	 * 
	 * @brief return File Name
	 * @return String
	 */
	public String getMonitorFileName()
	{
		return peerMonitor.getFileName();
	}
	
	/**
	 * 
	 * @brief Network Change - IceServer 재 설정
	 * @param config
	 */
	public void resetIceServers(PlayRTCConfigImpl config)
	{
		rtcCore.resetIceServers(config);
	}
		
	/**
     * 
     * @brief PlayRTCConnector Constructor
     * @param context
     * @param serviceHelper
     * @param listener
     */
    public PlayRTCConnector(PlayRTCContext context, PlayRTCServiceHelperAdapter serviceHelper,
    						IPlayRTCConnectorObserver listener) 
    {
    	// The constructor sets status to INITIALIZE and builds everything connect needs: the core,
    	// the adapter, the peer record, the network receiver and the monitoring helpers.
    	Logger.i(Logger.CF, LOG_TAG, "Constructor status[INITIALIZE]....");
    	    	
    	this.context 				= context;
    	this.serviceHelper          = serviceHelper;
    	this.status					= PlayRTCConnectorStatus.INITIALIZE;
		connectObserver 			= listener;
    	
		// rtcCore is created before any channel event so onConnect can create the local stream and
		// peers from it.
		rtcCore						= new PlayRTCCore(this.context);
   		channelAdapter 				= new DefaultChannelAdapterImpl();
		// The adapter reports every channel event to channelObserver, so the listener must be in
		// place before connect calls open.
		channelAdapter.setListener(channelObserver);
    	
		oPeerInfo 					= new PeerInfo();
		
		networkConnectivity 		= new NetworkConnectivityChecker(this);
		// Connectivity events can arrive from here on, even before connect; channelClose and close
		// unregister the receiver.
		networkConnectivity.registerReceiver(context.getContext());

		
		peerMonitor 				= new PlayRTCPeerMonitor();
		peerReport					= new PlayRTCStatsReportImpl();
    }
    
    /**
     * Observer Event Overriding
     */
    @Override
    public void onConnectivityStatusChange(int networkType, boolean isFailover, boolean isConnected) 
    {
    	// Repeats are dropped: the stored flag starts false, so a first "not connected" event is
    	// ignored and only a change gets past this point.
    	if(networkConnectivityStatus == isConnected)
    	{    		
    		return;
    	}
    	
		// The observer learns about the change before the adapter check, with an empty pid until
		// onConnect has set userPid.
		if(connectObserver != null)
		{
			String pid = userPid != null? userPid:"";
			// Any type other than TYPE_MOBILE is labelled "[WIFI]" in the description.
			if(isConnected == true)
				connectObserver.onStatusChange(pid, PlayRTCConnectorStatus.NETWORK_CONNECT, new StringBuilder(((networkType==NetworkConnectivityChecker.TYPE_MOBILE)?"[MOBILE]":"[WIFI]")).append("NETWORK_CONNECT").toString());
			else
	    	{
				// Health checks stop while the network is down; onReconnect starts them again.
				stopHealthTick();
				connectObserver.onStatusChange(pid, PlayRTCConnectorStatus.NETWORK_DISCONNECT, new StringBuilder(((networkType==NetworkConnectivityChecker.TYPE_MOBILE)?"[MOBILE]":"[WIFI]")).append("NETWORK_DISCONNECT").toString());
	    	}
		}	   
		
    	// Once internalChannelClose has cleared the adapter, the method returns here without
    	// recording the new flag or reconnecting.
    	final IPlayRTCChannelingAdapter conn = channelAdapter;
    	if(conn == null) return;
    	
    	networkConnectivityStatus = isConnected;

    	Logger.d(Logger.CF, LOG_TAG, "onConnectivityStatusChange type[%s] available[%s] connected[%s]", 
    					networkType==NetworkConnectivityChecker.TYPE_MOBILE?"mobile":"wifi", isFailover? "true" : "false", isConnected? "true":"false");
    	
    	// Reconnection is attempted only after onConnect has joined the channel and only when the
    	// network has come back.
    	if(channelConnected)
    	{
    	    if(networkConnectivityStatus)
    	    {
    	        // A reset is needed when the previous type was mobile or the type changed. For
    	        // example, wifi then wifi gives false, wifi then mobile gives true, mobile then
    	        // mobile gives true. The initial TYPE_NOT_CONNECTED gives true unless it equals
    	        // the new type.
    	        bResetPeerConnect = networkConnectedType == NetworkConnectivityChecker.TYPE_MOBILE || networkConnectedType != networkType;
    	        networkConnectedType = networkType;

    	    	// reconnect runs from a TaskSynchronizer post, not inside the broadcast callback.
    	    	TaskSynchronizer.post(new Runnable() {
    		    	    public void run() 
    		    	    {
    		    	    	reconnect();			    	    	
    		    	    }
    		    	});
    	    }
    	}   	
    }
    
    public void onPause()
    {
    	Logger.d(Logger.CF, LOG_TAG, "onPause....");
    	
    	// Stops the camera source while the app is paused; onResume restarts it through rtcCore.
    	rtcCore.stopVideoSource();
    }
    
    public void onResume()
    {
    	Logger.d(Logger.CF, LOG_TAG, "onResume....");
    	
    	rtcCore.restartVideoSource();
    }
    
    /**
     * 
     * @brief Connect Websocket, Create Local Stream
     * @param channelId
     * @param token
     * @param userUid
     * @return boolean 	If the result is 'true', refer to 'IPlayRTCConnectorObserver' which is an observer you set.
     */
    public boolean connect(String channelId, String token, String userUid)
    {
    	// connect only starts the flow: the result comes back through channelObserver.onOpen and
    	// onConnect, and true means the open request was sent.
    	this.status = PlayRTCConnectorStatus.CHL_BEGIN;
    	
    	Logger.i(Logger.CF, LOG_TAG, "connect status[CHL_BEGIN] channelId[%s] token[%s]",
    			 channelId, token != null ? "****" : null);
       
    	// The values are stored before validation, so a rejected call still replaces any earlier
    	// channelId, token and userUid; reconnect and the P2P log reuse them.
    	this.channelId 	= channelId;
        this.token 		= token;
        this.userUid 	= userUid;
        
        // Only channelId and token are required; a null userUid is passed on as it is, and
        // getUserUid reports it as "".
        if(channelId == null || token == null) 
        {
    		/**
    		 * Send ErrorEvent
    		 */        	
    		sendNotiMessage(EVENT_HANDLER_ON_ERROR, "", this.status, PlayRTCConnectorCode.CHL_PARAM_INVALID, "Missing a required input parameters", 100);

            // This string is only used in the log line below.
            String errorCode = "5";
            Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] Missing a required input parameters. channelId[%s] token[%s]",
                    "CHL_BEGIN", errorCode, channelId, token != null ? "****" : null);
        	
            return false;
        }
	
		/**
		 * Send Event
		 */
		sendNotiMessage(EVENT_HANDLER_ON_STATUS, "", this.status, PlayRTCConnectorCode.NONE, "CHL_BEGIN", 100);
		
        // The CHL_BEGIN status is queued with a 100 ms delay, so onOpen may set status before the
        // observer hears about CHL_BEGIN.
        this.status = PlayRTCConnectorStatus.CHL_OPEN;
        // The channel URL comes from the config held by context; a successful open calls
        // channelObserver.onOpen.
        channelAdapter.open(context.getConfig().getChannelUrl());

        return true;
    }
    
	private void reconnect()
	{		
		Logger.w(Logger.CF, LOG_TAG, "IPlayRTCChannelingEvent Network reconnect....");
		// Reuses the channelId and token from connect and the userPid assigned in onConnect; the
		// server's answer arrives in onReConnect.
		channelAdapter.reconnect(channelId, token, userPid, context.getSdkEnv());		
	}
	
    private void onReconnect(JSONObject[] peers)
    {
    	Logger.d(Logger.CF, LOG_TAG, "onReconnect [%s]updateIce.............", peers.toString());
    	
    	// Health checks resume first, whether or not the ICE servers are refreshed.
    	startHealthTick();
    	
    	// Runs at most once per network change: the flag is cleared before the request, so a later
    	// reconnect skips the refresh unless onConnectivityStatusChange sets the flag again.
    	if(bResetPeerConnect)
    	{
    		bResetPeerConnect = false;
         	/* IceServer Reset */   
            final PlayRTCICEServerConfigImpl iceServers = (PlayRTCICEServerConfigImpl)context.getConfig().iceServers;
            // The TURN refresh is skipped when no service helper was given or when the application
            // supplied its own ICE servers.
            if(serviceHelper != null && !iceServers.isUserIceSetting())
        	{
		    	Logger.i(Logger.CF, LOG_TAG, "PlayRTCConnector send updateNagTurn");
	   			String strHost = iceServers.getNagRestUrl();
	   			String strVersion = "v1";
	   			String strName = iceServers.getUserName();
	   			String strToken = iceServers.getAuthToken();
	   			
    			serviceHelper.updateNagTurn(strHost, strVersion, strName, strToken, null, new PlayRTCServiceHelperListener() 
    			{				
    				@Override
    				public void onServiceHelperResponse(int id, String status, Object param, JSONObject data) 
    				{
    					// A response without a "data" object is ignored and the current ICE
    					// servers stay in use.
    					if(data.has("data"))
    					{
    						try 
    						{
    							// response carries TURN credentials, so it is not logged
    							Logger.i(Logger.CF, LOG_TAG, "PlayRTCConnector onupdateNagTurn");
								JSONObject oTurnData = data.getJSONObject("data");
								JSONObject oTurnInfo = oTurnData.getJSONObject("turnserver");

								// Both turnIp and turnPort must be present; turnId and turnPw
								// default to "" when absent.
								if(oTurnInfo.has("turnIp") && oTurnInfo.has("turnPort")) {
									String turnIp   = oTurnInfo.getString("turnIp");
									String turnPort = oTurnInfo.getString("turnPort");
						    		
							   		String turnId   = "";
									if(oTurnInfo.has("turnId")) {
										turnId = oTurnInfo.getString("turnId");						   			
									}
									
							   		String turnPw   = "";
									if(oTurnInfo.has("turnPw")) {
										turnPw = oTurnInfo.getString("turnPw");						   			
									}
							    	
							    	if(turnIp != null) 
							    	{
							    		// Builds a TURN URI from the two fields; for example host
							    		// h and port p give "turn:h:p".
							    		final String strTurnUrl = String.format("turn:%s:%s", turnIp, turnPort);
							    		
							    		// Every JSON read happens before this reset. A parse error
							    		// therefore leaves the old servers untouched, and a
							    		// successful parse replaces the whole list with this one
							    		// TURN server.
							    		iceServers.reset();
							    		iceServers.resetAdd(strTurnUrl, turnId, turnPw);

							    		// The order matters: the config is rebuilt first, then
							    		// rtcCore reads it, and then the live peer receives the
							    		// new list through updateIce.
							    		rtcCore.resetIceServers(context.getConfig());

							    		LinkedList<PeerConnection.IceServer> iceList = rtcCore.getIceServers();
							    		Logger.d(Logger.CF, LOG_TAG, "onReconnect updateIce.............");
							    		
							    		if(oPeerInfo.getRtcPeer() != null)
							    			oPeerInfo.getRtcPeer().updateIce(iceList, rtpDataChannels);
							    	}
								}
							} 
							catch (JSONException e) 
							{
								// A malformed TURN response is only printed; no event reaches the
								// observer.
								e.printStackTrace();
							}
    					}
    				}
    				@Override
    				public void onServiceHelperFail(int id, String status,Object param) 
    				{
    					// A failed TURN request is only logged; the peer keeps its previous ICE
    					// servers.
    					Logger.e(Logger.CF, LOG_TAG, "PlayRTCConnector onupdateNagTurn Fail[%d][%s]", id, status);
    				}
    			});
        	}
    	}
    }
    
    /**
     * Takes no action; the other side's reconnection only changes status in onOtherReConnect.
     */
    private void onOtherReconnect(JSONObject peer)
    {
    }
    
    /**
     * 
     * @brief Send Messeage To Peer
     * @param peerId
     * @param data
     */
    public void command(String peerId, String data)
    {
    	Logger.i(Logger.CF, LOG_TAG, "command peerId[%s] data[%s]", peerId, data);
    	
    	// status becomes CHL_USERDEFINED even when the call is rejected below.
    	status = PlayRTCConnectorStatus.CHL_USERDEFINED;
    	if(peerId != null)
    	{
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, this.status, PlayRTCConnectorCode.NONE, "CHL_USERDEFINED", 100);
			
    		// The adapter takes a list of targets; one element addresses the single given peer.
    		String[] peers = { peerId }; 				
    		channelAdapter.userdefined(peers, data);    		
    	}
    	else
    	{    	
    		occurrenceError = true;
    		
			/**
			 * Send ErrorEvent
			 */
			sendNotiMessage(EVENT_HANDLER_ON_ERROR, peerId, this.status, PlayRTCConnectorCode.CHL_PEERID_INVALID, "PEERID_NOT_EXIST", 100);
			
    		Logger.d(Logger.CF, LOG_TAG, "status[CHL_USERDEFINED] err[%s] peerId[%s] command :: peerId does not exist.",
    					"CHL_PEERID_UNKNOWN", peerId);
    	}
    }
    
    /**
     * 
     * @brief Connect Accept To Peer
     * @param peerId
     */
    public void accept(String peerId)
    {
    	// Answers the remote side's ring. When ring mode is enabled, status moves on to SGL_BEGIN
    	// after the accept is sent.
    	this.status = PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT;
    	
    	Logger.i(Logger.CF, LOG_TAG, "accept peerId[%s] status[%s]", 
    			 peerId, this.status);

    	if(peerId != null)
    	{
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, this.status, PlayRTCConnectorCode.NONE, "PEER_READY_ACCEPT", 100);
			
    	    channelAdapter.accept(peerId);
    	    
    	    // With ring enabled, the remote OFFER side starts signalling when it gets this accept,
    	    // and its SDP then arrives in onReceiveSdp.
    	    if(context.getConfig().isRingEnable())
            {
        		Logger.i(Logger.CF, LOG_TAG, "accept RUReady...");
        		this.status = PlayRTCConnectorStatus.SGL_BEGIN;
        		
    			/**
    			 * Send Event
    			 */
    			sendNotiMessage(EVENT_HANDLER_ON_STATUS, null, status, PlayRTCConnectorCode.NONE, "SGL_BEGIN", 10);
            }    	    
    	}
    	else
    	{
    		occurrenceError = true;
    		
			/**
			 * Send ErrorEvent
			 */
			sendNotiMessage(EVENT_HANDLER_ON_ERROR, peerId, this.status, PlayRTCConnectorCode.CHL_PEERID_INVALID, "PEERID_NOT_EXIST", 100);
			
			Logger.d(Logger.CF, LOG_TAG, "status[CHL_ONRUREADY_ACCEPT] err[%s] peerId[%s] accept :: peerId does not exist.",
    					"CHL_PEERID_UNKNOWN", peerId);
    	}
    }
    
    /**
     * 
     * @brief Connect Reject To Peer
     * @param peerId
     */
    public void reject(String peerId)
    {
    	// The status event is queued before the null check, so it is sent for the given id before
    	// any error is raised.
    	this.status = PlayRTCConnectorStatus.CHL_ONRUREADY_REJECT;
		
		/**
		 * Send Event
		 */
		sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, this.status, PlayRTCConnectorCode.NONE, "CHL_ONRUREADY_REJECT", 100);
		
    	Logger.i(Logger.CF, LOG_TAG, "reject peerId[%s] tatus[%s]", 
    			 peerId, this.status);
    	    	    	
    	// A null id sends nothing to the adapter and sets occurrenceError, which makes later join
    	// callbacks return early.
    	if(peerId != null)
    		channelAdapter.reject(peerId);
    	else
    	{
    	    occurrenceError = true;
    	    
			/**
			 * Send ErrorEvent
			 */
			sendNotiMessage(EVENT_HANDLER_ON_ERROR, peerId, this.status, PlayRTCConnectorCode.CHL_PEERID_INVALID, "PEERID_NOT_EXIST", 100);		
			
			String errorCode = "15";
    		Logger.e(Logger.CF, LOG_TAG, "status[CHL_ONRUREADY_REJECT] err[%s] peerId[%s] reject :: peerId does not exist.",
				 errorCode, peerId);
        }    	
    }
       
    /**
     * 
     * @brief Close Peer Connection
     * @param peerId
     */
    public void closePeer(String peerId)
    {
		// A null or empty id returns before anything is stopped. Any other id closes whatever peer
		// is stored, whether or not the id matches it.
		if(TextUtils.isEmpty(peerId))
		{
			return;
		}
		
		Logger.i(Logger.CF, LOG_TAG, "peer-close peerId[%s]...", peerId);
		
		// The stats report stops even when there is no peer to dispose.
		peerReport.stopStatsReport();
		
		// The monitor, data channel and media are released before dispose, and getRtcPeer returns
		// null afterwards, so later calls behave as if no peer exists.
		if(oPeerInfo.getRtcPeer() != null)
		{
			peerMonitor.stop();   
			     	    
			oPeerInfo.setData(null);
			
			// The cast holds for media built in onNeedToAddMediaStream, which always creates a
			// PlayRTCMediaImpl.
			PlayRTCMediaImpl media = (PlayRTCMediaImpl)oPeerInfo.getPeerMedia();
			if(media != null)
			{
				media.onRemovedMediaStream();
			}
			
			// dispose comes before the reference is cleared, because getRtcPeer is needed to reach
			// the peer.
			oPeerInfo.getRtcPeer().dispose();	
			oPeerInfo.setRtcPeer(null);
		}    	
    }
    
    /**
     * 
     * @brief Disconnect Channel
     * @param peerId
     * @return boolean
     */
    public boolean disconnectChannel(String peerId)
    {
		// The close-wait timer is armed first. If the adapter never reports a close,
		// channelObserver.onClose still runs 2 s later; if it does, onClose cancels the timer.
		startCloseWaitTimer();
				
		// Without an adapter there is nothing to send, and the method reports success; the timer
		// still fires onClose.
		if(channelAdapter != null)
			return channelAdapter.disconnectChannel(peerId);
		
		return true;
    }
    
    /**
     * 
     * @brief Delete Channel
     * @return boolean
     */
    public boolean deleteChannel()
    {
		// Uses the same 2 s close-wait fallback as disconnectChannel before asking the adapter to
		// delete the channel.
		startCloseWaitTimer();
    	return channelAdapter.deleteChannel();
    }
	
    /**
     * Unregisters the network receiver and closes the channel and the peer, if the channel is open.
     */
    public void channelClose()
    {
    	// Returns at once unless onOpen has run and no close has happened since.
    	if(!channelOpened) return;
    	
    	this.status = PlayRTCConnectorStatus.CHL_CLOSE;
    	
        Logger.i(Logger.CF, LOG_TAG, "channel-close...");
        
        // The receiver is unregistered before teardown, so connectivity changes can no longer
        // start a reconnect.
        networkConnectivity.unregisterReceiver(context.getContext());
        
        // Above Gingerbread, the calling thread's StrictMode policy is replaced with one that
        // permits everything. The adapter close and peer dispose below then run without policy
        // violations, and the relaxed policy stays on that thread afterwards.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) 
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    	// internalChannelClose clears channelOpened first, so a second call, from onClose for
    	// example, returns at the guard above.
    	internalChannelClose();
    }
    
    public void close()
    {
    	Logger.i(Logger.CF, LOG_TAG, "close");
    	// status is CLOSED at once; the rest of the teardown runs later on TaskSynchronizer.
    	status = PlayRTCConnectorStatus.CLOSED;
    	
    	// Unregistering happens before the posted work, so no connectivity event can start a
    	// reconnect during teardown.
    	networkConnectivity.unregisterReceiver(context.getContext());
    	
    	// Order inside the task: the channel and peer go first, then the monitor, then rtcCore,
    	// which created them; onClose is the last step.
    	TaskSynchronizer.post(new Runnable() 
        {
			@Override
			public void run()
			{
				if(channelOpened)
		        	internalChannelClose();
				
				peerMonitor.stop();   
		    	if(rtcCore != null)
		    		rtcCore.dispose();
		    	
		    	localMedia = null;
		    	
				if(connectObserver != null)
				{
					connectObserver.onClose();
				}
			}    		
    	});
    }
    
    /**
     * 
     * @brief Return Local Media
     * @return PlayRTCMedia
     */
    public PlayRTCMedia getLocalMedia()
    {
    	return localMedia;
    }

    /**
     * 
     * @brief Return Remote Media
     * @return PlayRTCMedia
     */
    public PlayRTCMedia getMedia(String peerId)
    {
    	PlayRTCMedia media = null;
    	// Only the single stored peer can match; before a peer has joined nothing does.
    	if(peerId != null && peerId.equals(oPeerInfo.getPeerId()) == true)
    	{
    		media = oPeerInfo.getPeerMedia();
    	}    	
    	
    	return media;
    }

    /**
     * 
     * @brief Return Peer Data Channel
     * @return PlayRTCData
     */
    public PlayRTCData getData(String peerId)
    {
    	if(peerId == null || peerId.equals(oPeerInfo.getPeerId()) == false)
    	{
    		return null;
    	}
    	return oPeerInfo.getData();
    }
    
    /**
     * 
     * @brief camera switch Front/Back
     * @return boolean
     */
    public boolean switchVideoCamera()
    {
    	// Needs a peer: before onConnect or onOtherConnect has created one, this returns false
    	// even when local media is already running.
    	if(oPeerInfo.getRtcPeer() != null)
 		{
    		oPeerInfo.getRtcPeer().switchVideoCamera(rtcCore);
 			return true;
 		}
    	
    	return false;
    }
    
    /**
     * Like the camera switch, this returns false until a peer exists.
     */
    public boolean setBackCameraFlash(boolean flashOn)
    {
    	if(this.oPeerInfo.getRtcPeer() != null)
    	{
    		oPeerInfo.getRtcPeer().setBackCameraFlash(rtcCore, flashOn);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public boolean isBackCameraFlashOn()
    {
    	if(this.oPeerInfo.getRtcPeer() != null)
    	{
    		return oPeerInfo.getRtcPeer().isBackCameraFlashOn(rtcCore);    		
    	}
    	else
    	{
    		return false;
    	}
    }
      
    /**
     * 
     * @brief Audio Type Notification
     * @param type
     */
    public void notificationAudioType(PlayRTC.PlayRTCAudioType type)
    {
    	// Forwarded only while rtcCore exists; it is set in the constructor and never cleared in
    	// this class.
    	if(rtcCore != null)
    	{
    		rtcCore.notificationAudioType(type);
    	}
    }
    
    /*checkAlive*/
    private void startHealthTick() {
        // One health check goes out immediately on every call. The repeating timer is created only
        // when none exists, so a second call does not add a second timer.
        if (channelAdapter != null)
	        {channelAdapter.sendHealthCheck();}
        
        if (healthTick == null)
        {
	    	healthTick = new TimerUtil();
        	healthTick.setInterval(HEALTH_INTERVAL, new TimerUtil.TimerHandler() {						
				@Override
				public void onTimer(long millsUntil)
				{                    
				    if (channelAdapter != null)
				    {
				    	// The timer callback moves sendHealthCheck onto the main looper;
				    	// channelAdapter is read again when the timer fires.
				    	new Handler(Looper.getMainLooper()).post(new Runnable() 
				    	{					
							@Override
							public void run() 
							{
								channelAdapter.sendHealthCheck();
							}
				    	});
				    }
				}
			});
        }
	}
	
	private void stopHealthTick() {
		// The timer is cleared as well as stopped, so the next startHealthTick builds a fresh one.
		if (healthTick != null) {
			healthTick.stop();
			healthTick = null;
		}		
	}
	
	private void startCloseWaitTimer() {
		// Stopping first makes every call restart the full 2 s wait. The null check below is
		// therefore always true and a new one-shot timer is built each time.
		stopCloseWaitTimer();
		
		if (closeTimer == null)
		{
			closeTimer = new TimerUtil();
			closeTimer.setTimeout(CLOSE_WAIT_TIME, new TimerUtil.TimerHandler() 
			{				
				@Override
				public void onTimer(long millsUntil) 
				{
	                // channelObserver is assigned at construction, so the timer always reaches
	                // onClose, which runs on the main looper.
	                if (channelObserver != null)
	                {
	                	new Handler(Looper.getMainLooper()).post(new Runnable() 
	                	{					
	                		@Override
	                		public void run() 
	                		{
	                			channelObserver.onClose();
	                		}
	                	});
	                }
				}
			});
		}		
	}
	
	private void stopCloseWaitTimer() {
		if (closeTimer != null) {
			closeTimer.stop();
			closeTimer = null;
		}		
	}
    
	private void internalChannelClose()
	{
    	// Cleared first so a re-entrant channelClose returns at its guard.
    	channelOpened = false;
        Logger.d(Logger.CF, LOG_TAG, "channelAdapter internalChannelClose...");
        // The peer is closed before the adapter, using the stored peer id.
        if(oPeerInfo.getRtcPeer() != null)
        {
        	this.closePeer(oPeerInfo.getPeerId());
        }
        
        // After dispose the adapter is null. Paths that check it skip their work, channelConnected
        // is false, and no reconnect can start; a new connect needs a new connector.
        if(channelAdapter != null)
        {     
            channelAdapter.close();
                    	   
            Logger.d(Logger.CF, LOG_TAG, "channelAdapter dispose...");
            channelAdapter.dispose();
            channelAdapter = null;
            
            channelConnected = false;
        }
	}
        		
    /**
     * @class private IPlayRTCChannelingListener channelObserver = new IPlayRTCChannelingListener() {...};
     * @brief Channel Event
     */
    private IPlayRTCChannelingListener channelObserver = new IPlayRTCChannelingListener() {

		@Override
		public void onOpen()						
		{			
			// Each join step returns early once occurrenceError is set, for example after a local
			// media failure.
			if(occurrenceError) return;

			channelOpened = true;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_OPEN]...");
			
			status = PlayRTCConnectorStatus.CHL_OPEN;
			
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, "", status, PlayRTCConnectorCode.NONE, "CHL_OPEN", 10);
			
			status = PlayRTCConnectorStatus.CHL_CONNECT;					
			// Joins with the stored channelId, token and userUid; the server's reply arrives in
			// onConnect, or in onError on failure.
			channelAdapter.connect(channelId, token, userUid, context.getSdkEnv());
		}

		@Override
		public void onConnect(String pid, JSONObject[] peers, JSONObject envConstraints)
		{
			// pid becomes userPid, which later events, the local media wrapper and reconnect use.
			if(occurrenceError) return;
						
			channelConnected = true;
			startHealthTick();
			
			// Health checks start once the channel is joined and repeat every 30 s.
			userPid = pid;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONCONNECT] [%s]...", channelId);
			status = PlayRTCConnectorStatus.CHL_ONCONNECT;
			
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, "", status, PlayRTCConnectorCode.NONE, "CHL_ONCONNECT", 10);
									
				// The camera name defaults to "front"; only a Back camera type changes it to
				// "back".
				String deviceName = "front";
				PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)context.getConfig().video;
				if(videoConfig.getCameraType() == PlayRTCVideoConfig.CameraType.Front)
					deviceName = "front";
				else if(videoConfig.getCameraType() == PlayRTCVideoConfig.CameraType.Back)
					deviceName = "back";
				
			// Local media creation starts before the peer checks below. Its result arrives
			// asynchronously in localMediaObserver, even when those checks reject the join.
			rtcCore.createLocalMediaStream(localMediaObserver, deviceName);
			
			// local peer Status    
			status = PlayRTCConnectorStatus.CHL_ONCONNECT;
			
			// A null list means no one else is in the channel yet; this side then waits for
			// onOtherConnect and becomes the ANSWER peer.
			if(peers == null) {
				Logger.d(Logger.CF, LOG_TAG, "peers null");
				return;
			}
			
			// At most one peer is allowed: a list of two or more is reported as CHL_PEER_MAX_COUNT
			// straight to the observer, and no peer is created.
			if(peers != null && peers.length > 1) {
				Logger.e(Logger.CF, LOG_TAG, "Peer Count[%d]", peers.length);
				if(connectObserver != null)
					connectObserver.onError("", status, PlayRTCConnectorCode.CHL_PEER_MAX_COUNT, "exceeded the allowable number[1] of the peer.");
				return;
			}
			
			// The loop runs at most once after the check above. An empty array creates no peer,
			// the same as null.
			int cnt = peers.length;
			for (int i = 0; i < cnt; i++) {
				JSONObject objPeer = peers[i];
				String peerId = "";
				String peerUid = "";
				JSONObject env = null;
				// A missing "id" throws before setPeerId. The record then keeps its previous
				// values, and the peer below is created with an empty id. "uid" and "env" are
				// optional.
				try {
					peerId = objPeer.getString("id");
					if(objPeer.has("uid"))
						peerUid = objPeer.getString("uid");
					if(objPeer.has("env"))
						env = objPeer.getJSONObject("env");
					
					oPeerInfo.setPeerId(peerId);
					oPeerInfo.setPeerUid(peerUid);
					getUserEnvData(oPeerInfo, env);
				} catch (JSONException e) {
				}				
				
				Logger.d(Logger.CF, LOG_TAG, "WebRTCPeer create peerId[%s] type[%s]",
				 		peerId, WebRTCPeer.PeerType.OFFER);
				
				// WebRTCPeer create	
				final WebRTCPeer oRtcPeer = rtcCore.createPeer(peerId, WebRTCPeer.PeerType.OFFER);
				oPeerInfo.setRtcPeer(oRtcPeer);
				oPeerInfo.setPeerState(WebRTCPeer.PeerIceConnectionState.NONE);
				oRtcPeer.setPeerListener(peerObserver);
				oRtcPeer.setLocalMediaStream(rtcCore.getLocalMediaStream());
				// Without ring mode, signalling starts at once. With ring mode, a ready request
				// goes to the peer, and the offer is only created after the remote accept arrives
				// in onAccept.
				if(context.getConfig().isRingEnable() == false) {
					status = PlayRTCConnectorStatus.SGL_BEGIN;
					/**
					 * Send Event
					 */
					sendNotiMessage(EVENT_HANDLER_ON_STATUS, null, status, PlayRTCConnectorCode.NONE, "SGL_BEGIN", 10);
					
			   	    // The ICE list is captured now, while the data config is read inside the
			   	    // posted task.
			   	    final LinkedList<PeerConnection.IceServer> iceList = rtcCore.getIceServers();
					final String sPeerId = peerId;
					
					// The task creates the PeerConnection and then the local description. The
					// resulting SDP comes back through onNeedToSendSdp and goes out over the
					// channel.
					TaskSynchronizer.post(new Runnable() {
					    public void run() {
							PlayRTCDataConfigImpl dataConfig = (PlayRTCDataConfigImpl) context.getConfig().data;
					    	oRtcPeer.createPeerConnection(rtcCore.getFactory(), iceList, dataConfig.isEnable(), rtpDataChannels);
							oRtcPeer.createLocaleDescription();
	
							// Ready for send local peer creation... 
							if(connectObserver != null)
								connectObserver.onStatusChange(sPeerId, PlayRTCConnectorStatus.SGL_LOCAL_PEER, "SGL_LOCAL_PEER");
					    }
					});
						
				}	
				else {
					// With ring enabled, the remote side answers this ready through onRing, and
					// its accept or reject comes back here.
					Logger.d(Logger.CF, LOG_TAG, "status[CHL_RUREADY] channelAdapter.ready(%s)", peerId);
					/**
					 * Send Event
					 */
					sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, PlayRTCConnectorStatus.CHL_RUREADY, PlayRTCConnectorCode.NONE, "CHL_RUREADY", 10);
					channelAdapter.ready(peerId);
				}
			}
		}

		@Override
		public void onOtherConnect(JSONObject[] peers)
		{
			// Another participant joined after this side, so this side becomes the ANSWER peer.
			if(occurrenceError) return;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONCONNECT_PEER]");
			
			status = PlayRTCConnectorStatus.CHL_ONCONNECT_PEER;
			
			// A second participant is refused while a peer is stored; the count logged is the size
			// of the incoming list.
			if(oPeerInfo.getRtcPeer() != null) {
				Logger.e(Logger.CF, LOG_TAG, "Peer Count[%d]", peers.length);
				if(connectObserver != null)
					connectObserver.onError("", status, PlayRTCConnectorCode.CHL_PEER_MAX_COUNT, "exceeded the allowable number[1] of the peer.");
				return;
			}
			
			// New Peer...
			JSONObject objPeer = peers[0];
			// Only the first entry is read; fields are filled the same way as in onConnect, and a
			// parse error leaves the id empty.
			String peerId = "";
			String peerUid = "";
			JSONObject env = null;
			try {
				peerId = objPeer.getString("id");
				if(objPeer.has("uid"))
					peerUid = objPeer.getString("uid");
				if(objPeer.has("env"))
					env = objPeer.getJSONObject("env");
				oPeerInfo.setPeerId(peerId);
				oPeerInfo.setPeerUid(peerUid);
				getUserEnvData(oPeerInfo, env);
			} catch (JSONException e) {
			}				

			Logger.d(Logger.CF, LOG_TAG, "WebRTCPeer create peerId[%s] peerUid[%s] type[%s]",
			 		peerId, peerUid, WebRTCPeer.PeerType.ANSWER);
			
			// WebRTCPeer create
			final WebRTCPeer oRtcPeer = rtcCore.createPeer(peerId, WebRTCPeer.PeerType.ANSWER);
			// The stored ICE state is reset to NONE, so the first real state change counts as new.
			oPeerInfo.setRtcPeer(oRtcPeer);
			oPeerInfo.setPeerState(WebRTCPeer.PeerIceConnectionState.NONE);
			oRtcPeer.setPeerListener(peerObserver);
			oRtcPeer.setLocalMediaStream(rtcCore.getLocalMediaStream());
			
			// With ring mode enabled nothing more happens here; the remote OFFER side drives the
			// exchange.
			if(context.getConfig().isRingEnable() == false) {
				status = PlayRTCConnectorStatus.SGL_BEGIN;
				Logger.d(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[SGL_BEGIN]...");
				
		   	    if(oRtcPeer != null)
		   	    {
		   	        Logger.d(Logger.CF, LOG_TAG, "PlayRTCChannelingListener WebRTCPeer[%s][%s].......",
		   	                peerId, oRtcPeer.getPeerType());
		   	        
		   	    	final LinkedList<PeerConnection.IceServer> iceList = rtcCore.getIceServers();
					// The peer was just created as ANSWER, so this branch is not taken here. The
					// answer side's PeerConnection is created when the remote offer arrives in
					// onReceiveSdp.
					if(oRtcPeer.getPeerType() == WebRTCPeer.PeerType.OFFER)
			    	{
						final String sPeerId = peerId;
						TaskSynchronizer.post(new Runnable() {
							public void run()
							{
								PlayRTCDataConfigImpl dataConfig = (PlayRTCDataConfigImpl) context.getConfig().data;
								oRtcPeer.createPeerConnection(rtcCore.getFactory(), iceList, dataConfig.isEnable(), rtpDataChannels);
								oRtcPeer.createLocaleDescription();

								// Ready for send local peer creation...
								if(connectObserver != null)
									connectObserver.onStatusChange(sPeerId, PlayRTCConnectorStatus.SGL_LOCAL_PEER, "SGL_LOCAL_PEER");
							}
						});
	  	        	}
	            }
			}
		}

		@Override
		public void onReConnect(final JSONObject[] peers)
		{
			status = PlayRTCConnectorStatus.CHL_ONRECONNECT;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRECONNECT][%s] ", peers.toString());
		
			// onReconnect runs from a TaskSynchronizer post, not inside the adapter callback.
			TaskSynchronizer.post(new Runnable() 
			{
				public void run()
				{
					onReconnect(peers);
				}
			});
		}
		
		@Override
		public void onOtherReConnect(JSONObject peer)
		{
			status = PlayRTCConnectorStatus.CHL_ONRECONNECT_PEER;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRECONNECT_PEER][%s]", peer.toString());
			onOtherReconnect(peer);
		}
		
		@Override
		public void onRing(String peerId) 
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRUREADY][%s]", peerId);
			
			status = PlayRTCConnectorStatus.CHL_ONRUREADY;
			// The CHL_ONRUREADY status is queued with no delay, before the id is checked.
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, status, PlayRTCConnectorCode.NONE, "CHL_ONRUREADY", 0);
			// A ring is only forwarded to the observer when ring mode is enabled. A null or empty
			// id is reported as CHL_MESSAGE_SYNTAX instead.
			if(peerId != null && peerId.length() > 0)
			{
				if(context.getConfig().isRingEnable() == true)
				{
					if(connectObserver != null)
						connectObserver.onRing(peerId);
				}
				else
				{
					Logger.w(Logger.CF, LOG_TAG, "PlayRTCChannelingListener onRing False!!!!");
				}
			}
			else
			{
				String errorCode = "8";
				Logger.e(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRUREADY] err[%s] peerId[%s] On-Ring :: peerId is Not Exists...",
						 errorCode, peerId);
				
				if(connectObserver != null) 
					connectObserver.onError(peerId, status, PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX, "On-Ring :: peerUid is Not Exists...");
			}
		}
		
		@Override
		public void onAccept(String peerId)
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRUREADY_ACCEPT][%s]", peerId);

			// getPeerUid ignores its argument, so the status event below targets the stored peer's
			// uid, or "" when none is known.
			String peerUid = getPeerUid(peerId);
			status = PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT;
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerUid, status, PlayRTCConnectorCode.NONE, "CHL_ONRUREADY_ACCEPT", 0);
						
			if(peerId != null) {
				if(connectObserver != null)
					connectObserver.onAccept(peerId);
			
				// The status is set to SGL_BEGIN whenever ring mode is on.
				boolean isRingEnable = context.getConfig().isRingEnable();
				if(isRingEnable)
				{
					status = PlayRTCConnectorStatus.SGL_BEGIN;
				}
	            
	            Logger.d(Logger.CF, LOG_TAG, "PlayRTCChannelingListener RING[%s]", String.valueOf(isRingEnable));
	            
	            if(isRingEnable) {									
					status = PlayRTCConnectorStatus.SGL_BEGIN;
					
					if(oPeerInfo.getRtcPeer() != null)
					{

						Logger.d(Logger.CF, LOG_TAG, "peerId[%s] WebRTCPeer[%s].......",
					                   peerId, oPeerInfo.getRtcPeer().getPeerType());

					   	final LinkedList<PeerConnection.IceServer> iceList = rtcCore.getIceServers();
					   	// Only the OFFER side starts signalling here. An ANSWER side already waits
					   	// for the remote offer in onReceiveSdp.
					   	if(oPeerInfo.getRtcPeer().getPeerType() == WebRTCPeer.PeerType.OFFER)
				    	{
					   		TaskSynchronizer.post(new Runnable() {
				    		    public void run() {
				    		    	PlayRTCDataConfigImpl dataConfig = (PlayRTCDataConfigImpl) context.getConfig().data;
									oPeerInfo.getRtcPeer().createPeerConnection(rtcCore.getFactory(), iceList, dataConfig.isEnable(), false);
									oPeerInfo.getRtcPeer().createLocaleDescription();
									
									// Ready for send local peer creation... 
									if(connectObserver != null)
										connectObserver.onStatusChange(peerId, PlayRTCConnectorStatus.SGL_LOCAL_PEER, "SGL_LOCAL_PEER");
				    		    }
				    		});
		  	        	}
					}
	            }
	            
			}
			else 
			{
				status = PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT;
				
				String errorCode = "8";
				Logger.e(Logger.CF, LOG_TAG, "status[CHL_ONRUREADY_ACCEPT] err[%s] peerId[%s] On-Ring Accept :: peerUid is Not Exists...",
						 errorCode, peerId);
				
				if(connectObserver != null) 
					connectObserver.onError(peerId, status, PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX, "On-Ring Accept :: peerUid is Not Exists...");
			}			
		}

		@Override									
		public void onReject(String peerId)
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_ONRUREADY_REJECT][%s]", peerId);
			
			status = PlayRTCConnectorStatus.CHL_ONRUREADY_REJECT;
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, status, PlayRTCConnectorCode.NONE, "CHL_ONRUREADY_REJECT", 0);
			
			if(peerId != null) {
				if(connectObserver != null) 
					connectObserver.onReject(peerId);
			}
			else 
			{
				String errorCode = "8";
				Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] peerId[%s] On-Ring Reject :: peerUid is Not Exists...",
						 status, errorCode, peerId);
				
				if(connectObserver != null) 
					connectObserver.onError(peerId, status, PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX, "On-Ring Reject :: peerUid is Not Exists...");
			}
		}
		
		@Override									
		public void onUserDefinedCommand(String peerId, String data)
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener  status[CHL_USERDEFINED] command[%s][%s]",
					 peerId, data);
			
			status = PlayRTCConnectorStatus.CHL_USERDEFINED;
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, status, PlayRTCConnectorCode.NONE, "CHL_USERDEFINED", 0);
					
			Logger.d(Logger.CF, LOG_TAG, "peerId[%s]", peerId);
						
			if(peerId != null) {
				if(connectObserver != null) 
					connectObserver.onUserData(peerId, data);
			}
			else 
			{
				String errorCode = "8";
				Logger.e(Logger.CF, LOG_TAG, "status[CHL_USERDEFINED] err[%s] peerId[%s] OnUserDefindCommand :: peerUid is Not Exists...",
						 errorCode, peerId);
			
				if(connectObserver != null) 
					connectObserver.onError(peerId, status, PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX, "OnUserDefindCommand :: peerUid is Not Exists...");
			}
		}
		
		@Override
		public void onOtherUsers(JSONObject[] peers) 
		{
			if(occurrenceError) return;
			
			/* Room Other Not Support */
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_OTHER] [%s] ", peers.toString());
			
			status = PlayRTCConnectorStatus.CHL_OTHER;
		}

		@Override
		public void onReceiveSdp(String peerId, String type, JSONObject sdpData)
		{
			status = PlayRTCConnectorStatus.SGL_SDP_RECEV;
			
			/**
			 * Send Event
			 */
			sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, status, PlayRTCConnectorCode.NONE, "SGL_SDP_RECEV", 0);
							
			if(oPeerInfo.getRtcPeer() != null) 
	        {
				// An ANSWER peer gets its PeerConnection here, right before the remote offer is
				// registered; an OFFER peer already built one in its posted task.
				if(oPeerInfo.getRtcPeer().getPeerType() == WebRTCPeer.PeerType.ANSWER)
				{
					final LinkedList<PeerConnection.IceServer> iceList = rtcCore.getIceServers();
					PlayRTCDataConfigImpl dataConfig = (PlayRTCDataConfigImpl) context.getConfig().data;
					// SGL_LOCAL_PEER is queued with no delay, and only on the answer side.
					oPeerInfo.getRtcPeer().createPeerConnection(rtcCore.getFactory(), iceList, dataConfig.isEnable(), false);
					
					/**
					 * Send Event
					 */
					sendNotiMessage(EVENT_HANDLER_ON_STATUS, peerId, PlayRTCConnectorStatus.SGL_LOCAL_PEER, PlayRTCConnectorCode.NONE, "SGL_LOCAL_PEER", 0);										
				}
								
				// When no peer is stored, the SDP is dropped, and no error event is raised.
				oPeerInfo.getRtcPeer().registrationRemoteSdp(sdpData);
	        }			
		}
		
		@Override
		public void onReceiveCandidate(String peerId, JSONObject candidate)
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener [SGL_CANDIDATE_RECEV][%s]...",
					 peerId);
			
			status = PlayRTCConnectorStatus.SGL_CANDIDATE_RECEV;
			// Candidates that arrive while no peer is stored are dropped.
			if(oPeerInfo.getRtcPeer() != null)
			{
				oPeerInfo.getRtcPeer().registrationRemoteCandidate(candidate);
			}
		}

		// Once set by onClose it stays true, and onCloseOther then returns without acting.
		private boolean recvClose = false;
		@Override
		public void onClose()
		{	
			// Both timers are cancelled first, so the close-wait fallback cannot run onClose a
			// second time and no health check follows the close.
			stopCloseWaitTimer();
			stopHealthTick();
			recvClose = true;
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListener status[CHL_CLOSE]...");
			
			status = PlayRTCConnectorStatus.CHL_CLOSE;
			// The channel is torn down only when it is still open. The observer is told below
			// every time, whether this came from the adapter or from the close-wait timer.
			if(channelOpened)
				channelClose();
	
			if(connectObserver != null)
			{
				/**
				 * Send Event
				 */
				connectObserver.onCloseChannel();
			}
		}

		@Override
		public void onCloseOther(String peerId)
		{
			status = PlayRTCConnectorStatus.CHL_ONCLOSE;
			
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListenerstatus[CHL_ONCLOSE][%s]...", peerId);
							
			// After the channel's own close, the peer has already gone through channelClose, so
			// the remote close is not handled twice.
			if(recvClose) { // 채널 close 수신에 따른 peer close 처리.
				return;
			}
			
			if(connectObserver != null)
			{
				/**
				 * Send Event
				 */
				connectObserver.onOtherCloseChannel(peerId);
			}
						
			// 원격 close	
			closePeer(peerId);
		}
		
		@Override
		public void onPeerClose(String peerId)
		{
			Logger.i(Logger.CF, LOG_TAG, "PlayRTCChannelingListenerstatus onPeerClose[%s]", peerId);

			closePeer(peerId);
		}
		
		@Override
		public void onDisconnect() 
		{
			Logger.d(Logger.CF, LOG_TAG, "PlayRTCChannelingListenerstatus Network onDisconnect....");
		}
		
		@Override
		public void onError(String peerId, IPlayRTCChannelingAdapter.PlayRTCChannelingStatus state,
				IPlayRTCChannelingAdapter.PlayRTCChannelingCode code, String error) 
		{	
			// The adapter's step and code become connector values. For example, SOCKET_ERROR
			// during OPEN gives step CHL_OPEN and code CHL_NOT_CONNECTED.
			int flowStep  = getConnectorCodeFromChannelingStatus(state);
			int errorCode = getConnectorErrorCode(state, code);
			String pid = peerId;
			// A null or empty id is reported as "". The observer's message is just the numeric
			// code as text.
			if(pid == null || pid.length() == 0)
				pid = "";
						
			Logger.e(Logger.CF, LOG_TAG, "PlayRTCChannelingListenerstatus status[%s] err[%s] peerId[%s]...",
					flowStep+"", ""+errorCode, peerId);
		
			if(connectObserver != null)
			{
				/**
				 * Send Event
				 */
				connectObserver.onError(pid, flowStep, errorCode, errorCode+"");
			}
		}
    };
    
    /**
     * @class private IWebRTCPeerEvent peerObserver = new IWebRTCPeerEvent() {...};
     * @brief RTCPeer Event
     */
    private WebRTCPeer.IWebRTCPeerEvent peerObserver = new WebRTCPeer.IWebRTCPeerEvent() 
    {
        @Override
        public void onPeerError(String peerId, int state, String error)
        {
        	// The target is normalised to "" when null or empty; peerUid comes from the single
        	// stored peer.
        	String pid = peerId;
        	if(pid == null || pid.length() == 0)
				pid = "";
        	
        	String peerUid = getPeerUid(pid);
        	if(peerUid == null)
				peerUid = "";
        	
        	// Only four error states are mapped, each to a fixed step and code; any other state is
        	// dropped without an event.
        	if(state == ERROR_PEER_INTERNAL) {
        		int flowStep  = PlayRTCConnectorStatus.P2P_CONNECT;
        		int errorCode = PlayRTCConnectorCode.P2P_ERROR;
        		
        		Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)",
                        flowStep+"", ""+errorCode, pid, status, state, error);
        		
        		if(connectObserver != null)
        		{
        			connectObserver.onError(pid, flowStep, errorCode, errorCode+"");
        		}        		
        	}
        	else if(state == ERROR_SDP_CREATION) {
        		int flowStep  = PlayRTCConnectorStatus.PEER_LOCAL_OFFER;
        		int errorCode = PlayRTCConnectorCode.SGL_SDP_CREATION_ERROR;
        		
        		Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)",
                        flowStep+"", ""+errorCode, pid, status, state, error);
        		
        		if(connectObserver != null)
				{
        			connectObserver.onError(pid, flowStep, errorCode, errorCode+"");
				}
        	}
        	else if(state == ERROR_SDP_REGISTRATION) {
        		int flowStep  = PlayRTCConnectorStatus.PEER_REMOTE_OFFER;
        		int errorCode = PlayRTCConnectorCode.SGL_SDP_REGIST_ERROR;
        		
        		Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)",
                        flowStep+"", ""+errorCode, pid, status, state, error);
        		
        		if(connectObserver != null)
				{
        			connectObserver.onError(pid, flowStep, errorCode, errorCode+"");
				}
        	}
        	else if(state == ERROR_VIDEO_CHANGE) {
        		int flowStep  = PlayRTCConnectorStatus.LOCAL_MEDIA_CHANGE;
        		int errorCode = PlayRTCConnectorCode.LOCAL_MEDIA_CHANGE_FAIL;
        		
        		Logger.e(Logger.CF, LOG_TAG, "status[%s] err[%s] peerId[%s] channelObserver.onError(%s, %s, %s)",
                        flowStep+"", ""+errorCode, pid, status, state, error);
        		
        		if(connectObserver != null)
        		{
        			connectObserver.onError(pid, flowStep, errorCode, errorCode+"");
        		}        		
        	}
        }
        
        @Override
        public void onLocalMediaChange(String peerId)
        {
        	if(connectObserver != null)
            	connectObserver.onStatusChange(peerId, PlayRTCConnectorStatus.LOCAL_MEDIA_CHANGE, "Switch local media done");
        }
        
        @Override
        public void onSignalingChange(String peerId, WebRTCPeer.PeerSignalingState newState)
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onSignalingChange peerId[%s] newState[" + newState + "]", peerId);
        	
        	if(connectObserver != null)
        	{
        		// This local status hides the status field, so signalling changes are reported
        		// without updating it.
        		int status = PlayRTCConnectorStatus.NONE;
        		// Local offer or pranswer gives PEER_LOCAL_OFFER, and remote offer or pranswer
        		// gives PEER_REMOTE_OFFER. Every other state, such as stable, returns without an
        		// event.
        		if(newState == WebRTCPeer.PeerSignalingState.HAVE_LOCAL_OFFER || 
        		   newState == WebRTCPeer.PeerSignalingState.HAVE_LOCAL_PRANSWER) /* start sending ICE candidates */
        		{
        			status = PlayRTCConnectorStatus.PEER_LOCAL_OFFER;
        		}
        		else if(newState == WebRTCPeer.PeerSignalingState.HAVE_REMOTE_OFFER || 
        		   		newState == WebRTCPeer.PeerSignalingState.HAVE_REMOTE_PRANSWER) /* start adding ICE candidates */
        		{
        			status = PlayRTCConnectorStatus.PEER_REMOTE_OFFER;
        		}
        		else
        		{
        			return;
        		}

        		// Events are only reported for the stored peer id; events for any other id are
        		// ignored.
        		if(oPeerInfo.getPeerId().equals(peerId))
        		{
	        		/**
	    			 * Send Event
	    			 */
        			if(connectObserver != null)
        			{
        				connectObserver.onStatusChange(peerId, status, status+"");
        			}        			
        		}
        	}
        }

        /**
         * Reads the local candidate type of the active candidate pair and sends the success log.
         */
        public void p2pSuccess(final WebRTCPeer oPeer)
        {
        	// The timestamp is taken when the connection succeeds, before the stats are gathered,
        	// and is recorded as the connect time.
        	final long connectTime = new Date().getTime();
        	// Gathering stats and building the log run in two separate TaskSynchronizer posts,
        	// around the asynchronous getStats callback.
        	TaskSynchronizer.post(new Runnable() {
        		@Override
        		public void run()
        		{
        			if(oPeer != null)
        			{
        				oPeer.getStats(new StatsObserver() {
        					@Override
        					public void onComplete(StatsReport[] reports)
        					{
        						String localCandidateType = "";
        						for(StatsReport report : reports)
        						{
        							// For each candidate pair the values are read in order, and
        							// each later matching pair overwrites the result. For example,
        							// googActiveConnection=true then googLocalCandidateType=relay
        							// gives "relay". A type listed before a false flag is still
        							// taken.
        							if(report.type.equals("googCandidatePair"))
        							{
        								for(StatsReport.Value value : report.values)
        								{
        									// skip pairs that are not the active connection
        									if(value.name.equals("googActiveConnection") && value.value.equals("false"))
        										break;
        									if(value.name.equals("googLocalCandidateType"))
        									{
        										localCandidateType = value.value;
        										break;
        									}
        								}
        							}
        						}

        						// If no pair matches, the type stays "" and the log is still
        						// written.
        						final String candidateType = localCandidateType;
        						TaskSynchronizer.post(new Runnable() {
        							@Override
        							public void run()
        							{
        								// getLogParameter returns null if the peer has been closed
        								// in the meantime; no log is written then.
        								P2PLogParameter param = getLogParameter(oPeer.getPeerId(), "200", candidateType, connectTime);
        								if ( param != null )
        								{
        									String payload = param.getPayloadData();
        									Logger.s(payload);
        								}
        							}
        						});
        					}
        				});
        			}
        		}
        	});
        }
      
        @Override
        public void onPeerConnectionChange(final String peerId, WebRTCPeer.PeerIceConnectionState newState)
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onPeerConnectionChange peerId[%s] newState[" + newState + "]", peerId);
        	
        	// peerState is a local copy, so COMPLETED can be folded into CONNECTED without
        	// changing what the caller passed.
        	WebRTCPeer.PeerIceConnectionState peerState = newState;
        	String peerUid = getPeerUid(peerId);
        	
        	if(connectObserver != null)
            {
        		// The observer is needed and the id must match the stored peer, otherwise nothing
        		// is reported.
        		if(oPeerInfo.getPeerId().equals(peerId))
        		{
		        	int status = PlayRTCConnectorStatus.NONE;
		        	// CHECKING, CONNECTED, DISCONNECTED and FAILED map to the matching status; any
		        	// other state leaves status NONE.
		        	if(peerState == WebRTCPeer.PeerIceConnectionState.CHECKING)
		        	{
		        		status = PlayRTCConnectorStatus.PEER_CHECKING;
		        	}
		        	else if(peerState == WebRTCPeer.PeerIceConnectionState.CONNECTED)
		        	{
		        		status = PlayRTCConnectorStatus.PEER_CONNECTED;
		        	}	
		        	else if(peerState == WebRTCPeer.PeerIceConnectionState.COMPLETED)
		        	{
		        		// COMPLETED counts as CONNECTED. For example, CHECKING, then CONNECTED,
		        		// then COMPLETED gives PEER_CHECKING, then PEER_SUCCESS, and then
		        		// PEER_CONNECTED through the repeat path below.
		        		peerState = WebRTCPeer.PeerIceConnectionState.CONNECTED;
		        		
		        		status = PlayRTCConnectorStatus.PEER_CONNECTED;
		        	}	
		        	else if(peerState == WebRTCPeer.PeerIceConnectionState.DISCONNECTED)
		        	{
		        		status = PlayRTCConnectorStatus.PEER_DISCONNECTED;
		        	}
		        	else if(peerState == WebRTCPeer.PeerIceConnectionState.FAILED)
		        	{
		        		status = PlayRTCConnectorStatus.PEER_FAILED;
		        	}
		        	
			        /**
					 * Send Event	        
					 */
			        if(oPeerInfo.getPeerState() != peerState)
			        {
			        	// Only a real change reaches this point. The stored state is updated
			        	// before any event so the next call compares against it.
			        	oPeerInfo.setPeerState(peerState);
			        	if(peerState == WebRTCPeer.PeerIceConnectionState.CONNECTED)
			        	{
				        	// The first CONNECTED gives PEER_SUCCESS. After a DISCONNECTED, a
				        	// later CONNECTED gives PEER_CONNECTED, and p2pSuccess runs and logs
				        	// again each time.
				        	if(oPeerInfo.hasPeerConnected() == false)
				        	{
				        		status = PlayRTCConnectorStatus.PEER_SUCCESS;
				        		oPeerInfo.setHasPeerConnected(true);
				        	}
				        	else
				        	{
				        		status = PlayRTCConnectorStatus.PEER_CONNECTED;
				        	}
			        		connectObserver.onStatusChange(peerId, status, status+"");
			        		p2pSuccess(oPeerInfo.getRtcPeer());
			        		
			        		return;
			        	}
			        	else if(peerState == WebRTCPeer.PeerIceConnectionState.FAILED)
			        	{
			        		// A failure is reported through onError, addressed to the peer uid
			        		// rather than the id, and a failure log is posted; no status event
			        		// follows.
			        		connectObserver.onError(peerUid, PlayRTCConnectorStatus.PEER_FAILED, PlayRTCConnectorCode.P2P_FAIL, "PEER_FAILED");
			        		// fail log send
							TaskSynchronizer.post(new Runnable() {
								public void run() {
					        		P2PLogParameter param = getLogParameter(peerId, "400", "", new Date().getTime());
					        		if ( param != null )
					        		{
					        			Logger.s(param.getPayloadData());
					        		}
								}
							});
			        		return;
			        	}
			        }
			        else
			        {
			        	// A repeated state is reported again only when it is CONNECTED or
			        	// DISCONNECTED; other repeats are dropped.
			        	if(peerState != WebRTCPeer.PeerIceConnectionState.CONNECTED &&
			        	   peerState != WebRTCPeer.PeerIceConnectionState.DISCONNECTED)
			        	{
			        		return;
			        	}
			        }
	
					// This reached for a new CHECKING, DISCONNECTED or unmapped state, and for
					// repeated CONNECTED or DISCONNECTED, with the status computed above.
					connectObserver.onStatusChange(peerId, status, status+"");
        		}
            }
      }

        @Override
        public void onIceGatheringChange(String peerId, WebRTCPeer.PeerIceGatheringState newState)
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onIceGatheringChange peerId[%s] newState[" + newState + "]", peerId);
        }
        
        @Override
        public void onNeedToAddMediaStream(String peerId, MediaStream stream) 
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onNeedToAddMediaStream peerId[%s] mediaStream[REMOTE_MEDIA]", peerId);
        	String peerUid = getPeerUid(peerId);
        	if(peerUid == null)
        		peerUid = "";
        	if(connectObserver != null)
        	{
        		// The remote stream is wrapped and stored only when an observer is set. The
        		// wrapper uses mediaDelegator, so a remote close clears it from the record again.
        		PlayRTCMedia media = new PlayRTCMediaImpl(stream, peerId, peerUid, PlayRTCMedia.MediaSource.Remote, mediaDelegator);
        		oPeerInfo.setPeerMedia(media);
        		connectObserver.onMediaStream(peerId, media);
        	}
        }
        
        @Override
        public void onRemovedMediaStream(String peerId) 
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onRemovedMediaStream peerId[%s]", peerId);
        	
        	// The stored media is told its stream went away but stays in the record until
        	// mediaDelegator.onMediaClose reports a remote close.
        	PlayRTCMediaImpl media = (PlayRTCMediaImpl) oPeerInfo.getPeerMedia();
			if(media != null)
			{
				media.onRemovedMediaStream(); 
			}
        }
        
        @Override
        public void onNeedToSendSdp(String peerId, String type, JSONObject sdpData) 
        {
			Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onNeedToSendSdp peerId[%s] sdpType[%s] sdp[%s]",
					 peerId, type, sdpData.toString());
			
        	// The local description produced by the peer goes to the remote side through the
        	// adapter; the log line includes the whole SDP.
        	status = PlayRTCConnectorStatus.SGL_SDP_SEND;
        	/**
			 * Send Event
			 */
        	channelAdapter.sendSdp(peerId, type, sdpData);
        }

        @Override
        public void onNeedToSendCandidate(String peerId, String type, JSONObject ice) 
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onNeedToSendCandidate peerId[%s] candidate[%s]",
					 peerId, ice.toString());
			
        	status = PlayRTCConnectorStatus.SGL_CANDIDATE_SEND;
        	// Candidates produced after internalChannelClose has cleared the adapter are dropped.
        	if(channelAdapter != null)
        		channelAdapter.sendCandidate(peerId, type, ice);
        }
        
        @Override
        public void onDataChannelReady(String peerId, WebRTCDataChannel dc) 
        {
        	Logger.i(Logger.CF, LOG_TAG, "IWebRTCPeerEvent onDataChannelReady peerId[%s] label[%s])", peerId, dc.getLabel());
        	
        	String peerUid = getPeerUid(peerId);
        	
        	// A data channel for any id other than the stored peer is ignored.
        	if(oPeerInfo.getPeerId().equals(peerId))
        	{
        		oPeerInfo.setDataChannelReady(true);
        		
	        	// The wrapper uses dataDelegator, so closing it closes the channel on the peer by
	        	// its label.
	        	PlayRTCData data = new PlayRTCDataImpl(context, peerId, peerUid, dc, dataDelegator);    	    	
	        	if(oPeerInfo.getPeerId().equals(peerId))
	        		oPeerInfo.setData(data);
	        	
	        	if(connectObserver != null)
	        		connectObserver.onData(peerId, data);
        	}
        }
    };
    
    /**
 	 * 
 	 * @brief send to Status Code Event
 	 * @param msgType (100, 900)
 	 * @param targetId
 	 * @param status
 	 * @param code
 	 * @param desc
 	 * @param delayMillis
 	 */
    private void sendNotiMessage(final int msgType, final String targetId, final int status, final int code, final String desc, long delayMillis)
    {
		// Events are only queued when an observer is set and targetId is non-null. A null
		// targetId, as in the "SGL_BEGIN" calls, means that event is never delivered; an empty
		// string is delivered. Delivery is deferred by delayMillis through TaskSynchronizer, so it
		// runs after the caller has returned; with no delay on the UI thread it runs at once.
		if(connectObserver != null && targetId != null)
		{
			TaskSynchronizer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Message kinds other than the two constants do nothing; code is used only for
					// error events.
					if(msgType == EVENT_HANDLER_ON_STATUS)
					{
						if(connectObserver != null)
							connectObserver.onStatusChange(targetId, status, desc);
					}
					else if(msgType == EVENT_HANDLER_ON_ERROR)
					{
						if(connectObserver != null)
							connectObserver.onError(targetId, status, code, desc);
					}
				}
			}, delayMillis);
		}
    }
    
    /**
 	 * @brief build P2P log parameter
 	 * @return P2PLogParameter
 	 */
	private P2PLogParameter getLogParameter(String peerId, String resultCode, String candidate, long connectTime)
	{
		// Returns null once the peer is gone; p2pSuccess and the failure path check for null.
		if(oPeerInfo.getRtcPeer() == null)
		{
			return null;
		}
		WebRTCPeer.PeerType peerType = oPeerInfo.getRtcPeer().getPeerType();
		
		P2PLogParameter param = Logger.getP2PLogParameter();
		PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl)context.getConfig().video;
		PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)context.getConfig().audio;
		
		// Token and channel id are copied only when present, so a value already in the parameter
		// object stays.
		if(token != null) 
			param.setTokenId(token);
		if(channelId != null) 
			param.setChannelId(channelId);
		param.setNetworkType(context.getNetworkType());
		param.setResultCode(resultCode);
		// An OFFER peer is recorded as "callee" and any other type as "caller"; audio and video
		// flags come from the config as "Y" or "N".
		param.setCallType((peerType == WebRTCPeer.PeerType.OFFER)?"callee":"caller");
		param.setAudioYn((audioConfig.isEnable() == true)? "Y":"N");
		param.setVideoYn((videoConfig.isEnable() == true)? "Y":"N");
		param.setConnectTime(connectTime);
		param.setCandidate(candidate);
		
		return param;
	}
	
	private int getConnectorCodeFromChannelingStatus(IPlayRTCChannelingAdapter.PlayRTCChannelingStatus step)
	{
		// Any step not listed below, null included, maps to CHL_BEGIN.
		int flowStep = PlayRTCConnectorStatus.CHL_BEGIN;
		if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.OPEN)
		{
			flowStep = PlayRTCConnectorStatus.CHL_OPEN;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.CONNECT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_CONNECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_CONNECT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONCONNECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_PEER_CONNECT)
		{
			// Several channel steps share one connector step: ON_PEER_CONNECT reports as
			// CHL_ONCONNECT, and the PEER_OTHER and USER_DEFINED pairs collapse the same way.
			flowStep = PlayRTCConnectorStatus.CHL_ONCONNECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.RECONNECT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_RECONNECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_RECONNECT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONRECONNECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_RECONNECT_PEER)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONRECONNECT_PEER;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_READY)
		{
			flowStep = PlayRTCConnectorStatus.CHL_RUREADY;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_PARTNER_ACCEPTED)
		{
			flowStep = PlayRTCConnectorStatus.CHL_PARTNER_ACCEPTED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_PARTNER_REJECTED)
		{
			flowStep = PlayRTCConnectorStatus.CHL_PARTNER_REJECTED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_PEER_READY)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONRUREADY;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_PEER_ACCEPT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_PEER_REJECT)
		{
			flowStep = PlayRTCConnectorStatus.CHL_ONRUREADY_REJECT;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_OTHER)
		{
			flowStep = PlayRTCConnectorStatus.CHL_OTHER;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_PEER_OTHER)
		{
			flowStep = PlayRTCConnectorStatus.CHL_OTHER;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.USER_DEFINED)
		{
			flowStep = PlayRTCConnectorStatus.CHL_USERDEFINED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_USER_DEFINED)
		{
			flowStep = PlayRTCConnectorStatus.CHL_USERDEFINED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_ON_CLOSE)
		{
			// All four close-related steps report as CLOSED.
			flowStep = PlayRTCConnectorStatus.CLOSED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.PEER_CLOSE)
		{
			flowStep = PlayRTCConnectorStatus.CLOSED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.ON_CLOSE)
		{
			flowStep = PlayRTCConnectorStatus.CLOSED;
		}
		else if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.CLOSE)
		{
			flowStep = PlayRTCConnectorStatus.CLOSED;
		}
		
		return flowStep;
	}

	private int getConnectorErrorCode(IPlayRTCChannelingAdapter.PlayRTCChannelingStatus step,
			IPlayRTCChannelingAdapter.PlayRTCChannelingCode errorCode)
	{
		int code = PlayRTCConnectorCode.NONE;
		
		// A socket error depends on the step: during OPEN it means the channel never connected,
		// and at any other step it counts as CHL_SEND_FAIL.
		if(errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.SOCKET_ERROR)
		{
			if(step == IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.OPEN)
				code = PlayRTCConnectorCode.CHL_NOT_CONNECTED;
			
			if(step != IPlayRTCChannelingAdapter.PlayRTCChannelingStatus.OPEN)
				code = PlayRTCConnectorCode.CHL_SEND_FAIL;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.MESSAGE_SYNTAX)
		{
			code = PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.REGISTRATION_PEER_ALREADY)
		{
			code = PlayRTCConnectorCode.CHL_PEERID_ALREADY;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.PROJECTID_INVALID)
		{
			code = PlayRTCConnectorCode.CHL_PROJECTID_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.TOKEN_INVALID)
		{
			code = PlayRTCConnectorCode.CHL_TOKEN_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.TOKEN_EXPIRED)
		{
			code = PlayRTCConnectorCode.CHL_TOKEN_EXPIRED;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.CHANNELID_INVALID)
		{
			code = PlayRTCConnectorCode.CHL_CHANNELID_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.PEERID_INVALID)
		{
			code = PlayRTCConnectorCode.CHL_PEERID_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.STATUS_INVALID)
		{
			// STATUS_INVALID and UNKNOWN_URI both become CHL_COMMAND_INVALID; a code not listed
			// stays NONE.
			code = PlayRTCConnectorCode.CHL_COMMAND_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.UNKNOWN_URI)
		{
			code = PlayRTCConnectorCode.CHL_COMMAND_INVALID;
		}
		else if (errorCode == IPlayRTCChannelingAdapter.PlayRTCChannelingCode.PEER_BAD_CLOSE)
		{
			code = PlayRTCConnectorCode.CHL_PEER_BAD_CLOSE;
		}
		
		return code;
	}
	
	private void getUserEnvData(PeerInfo oUserInfo, JSONObject oData) 
	{
		// Without an "env" object the peer's environment is left as it was.
		if(oData == null)
			return;
		
		SDKEnvInfo oSDKEnv = oUserInfo.getPeerEnv();
					
		try {
			// Missing top-level keys become "". For example, {"platformType":"android"} sets
			// platform "android" and network "" and leaves browser and sdk fields as they were.
			String platformType = ( oData.has("platformType"))?oData.getString("platformType"):"";
			oSDKEnv.setPlatformType(platformType);
										
			String networkType = (oData.has("networkType"))?oData.getString("networkType"):"";
			oSDKEnv.setNetworkType(networkType);
										
			// The browser and sdk fields change only when their objects are present. A parse error
			// stops the method part way, keeping whatever was already set.
			if(oData.has("browser")) {
				JSONObject oBrowser = oData.getJSONObject("browser");
				String browserType = (oBrowser.has("name"))?oBrowser.getString("name"):"";
				oSDKEnv.setBrowserType(browserType);
											
				String browserVersion = (oBrowser.has("version"))?oBrowser.getString("version"):"";
				oSDKEnv.setBrowserVersion(browserVersion);
			}
			
			if(oData.has("sdk")) {
				JSONObject oSdk = oData.getJSONObject("sdk");
				String sdkType = (oSdk.has("type"))?oSdk.getString("type"):"";
				oSDKEnv.setSdkType(sdkType);
											
				String sdkVersion = (oSdk.has("version"))?oSdk.getString("version"):"";
				oSDKEnv.setSdkVersion(sdkVersion);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}										
	}
}
