package com.weldano.playrtc.connector.signal.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter.ConnectivityType;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter.PlayRTCSignalingCode;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter.PlayRTCSignalingStatus;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingListener;
import com.weldano.playrtc.connector.signal.impl.SendSdp.ISdpGenerateListener;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.android.TimerUtil;
import com.weldano.playrtc.util.android.TimerUtil.TimerHandler;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.network.HttpRequest;
import com.weldano.playrtc.util.network.HttpRequest.HttpRequestListener;
import com.weldano.playrtc.util.network.WebSocketClientImpl;
import com.weldano.playrtc.util.network.WebSocketClientImpl.WebSocketListener;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class NagSignalingAdapterImpl extends AbSignalingAdapter {
		
	private static final String       LOG_TAG = NagSignalingAdapterImpl.class.getSimpleName();
	
	private static final int EVENT_HANDLER_OPEN             = 1;
	private static final int EVENT_HANDLER_CONNECT          = 2;
	private static final int EVENT_HANDLER_ONCONNECT        = 3;
	private static final int EVENT_HANDLER_SDP              = 4;
	private static final int EVENT_HANDLER_CANDIDATE        = 5;
	private static final int EVENT_HANDLER_CLOSE            = 6;
	private static final int EVENT_HANDLER_ERROR            = 99;
	
	private static final int ADAPTER_HANDLER_REMOVE_OFFERMAP = 10;

	/**
	 * Server message ids; getErrorCode compares the "messageId" of an error reply against these to
	 * choose a PlayRTCSignalingCode.
	 */
	private static final String	SUCCESS		= "20001";
	private static final String	SVC0001		= "SVC0001";
	private static final String	SVC0002		= "SVC0002";
	private static final String	SVC0003		= "SVC0003";
	private static final String	SVC0004		= "SVC0004";
	private static final String	SVC0005		= "SVC0005";
	private static final String	SVC0006		= "SVC0006";
	private static final String	SVC0007		= "SVC0007";
	private static final String	SVC0008		= "SVC0008";
	private static final String SVC2000 	= "SVC2000";
	private static final String SVC2001  	= "SVC2001";
	private static final String SVC2002  	= "SVC2002";
	private static final String SVC2003  	= "SVC2003";
	private static final String SVC3000 	= "SVC3000";
	private static final String SVC3001  	= "SVC3001";
	private static final String SVC3002  	= "SVC3002";
	private static final String SVC3003  	= "SVC3003";
	private static final String SVC3004  	= "SVC3004";
	private static final String SVC3008  	= "SVC3008";
	private static final String SVC3100 	= "SVC3100";
	private static final String SVC3101  	= "SVC3101";
	private static final String SVC3102  	= "SVC3102";
	private static final String SVC3103  	= "SVC3103";
	private static final String SVC3110 	= "SVC3110";
	private static final String SVC3111  	= "SVC3111";
	private static final String SVC3112  	= "SVC3112";
	private static final String SVC3200 	= "SVC3200";
	private static final String SVC3201  	= "SVC3201";
	private static final String SVC3202  	= "SVC3202";
	private static final String SVC3300 	= "SVC3300";
	private static final String SVC3500 	= "SVC3500";

	/**
	 * Comes from setInitParam and carries the create, update and delete authentication requests,
	 * so it must be set before open().
	 */
	private PlayRTCServiceHelperAdapter serviceHelper = null;

	private JSONObject turnServer = null;
	private String userExpires = "84600";
	/**
	 * Starts as userId without its first two characters and is then replaced by the "userName"
	 * returned by each successful authentication reply; it appears in every command and in the
	 * TURN URL.
	 */
	private String userName    = "";
	
	private String authExpires = "";
	/**
	 * Null until create authentication succeeds and set back to null when delete succeeds; while
	 * it is null the notification socket sends nothing on connect and sendDeleteNAGAuthentication
	 * returns early.
	 */
	private String authToken   = null;
	
	private String httpUrl           = "http://203.0.113.8:8070";
	private String wsUrl             = "ws://203.0.113.8:8090";
	private String nagApiVersion     = "v1";
	private String nagAllowService   = "WTW";
	
	private NAGWebSocketClient nagSocket = null;

	private NagSignalingMessage msgHandler  = null;
	
	// peerId -> sessionId
	private HashMap<String, String>   peerMap = null;
	// peerId -> SendSdp
	private HashMap<String, SendSdp> offerMap = null;
	
	private boolean networkConnected = true;
	
	
	public NagSignalingAdapterImpl() {
		msgHandler = new NagSignalingMessage();
		peerMap    = new HashMap<String, String>();
		offerMap   = new HashMap<String, SendSdp>();
	}
	
	
	private class MsgObject {
		public PlayRTCSignalingListener listener = null;
		public Object data = null;
		public String data2 = null;
		public String peerId = "";
		public PlayRTCSignalingStatus step = PlayRTCSignalingStatus.NONE;
		public PlayRTCSignalingCode code = PlayRTCSignalingCode.NONE;
		public String desc = null;
	}
	
	@Override
	public void setInitParam(Hashtable<String, Object> params) {
		// Each cast throws ClassCastException if the map holds another type under that key, and a
		// missing "wsUrl" or "httpUrl" overwrites the default with null.
		serviceHelper = (PlayRTCServiceHelperAdapter)params.get("serviceHelper");
		token         = (String)params.get("token");
		userId        = (String)params.get("userId");
		wsUrl         = (String)params.get("wsUrl");
		httpUrl       = (String)params.get("httpUrl");

		// A null userId throws here, and one shorter than two characters throws
		// StringIndexOutOfBoundsException; a 17-character id such as "PR" plus 15 characters
		// leaves the 15-character name.
		userName = userId.substring(2);
	}

	@Override
	public void setListener(PlayRTCSignalingListener listener) {
		this.listener = listener;
	}

	@Override
	public PlayRTCSignalingStatus getStep() {
		return signelingStep;		
	}
	
	
	@Override
	public JSONObject getAdapterData(String name) {
		// Only the key "turnInfo" is answered, and it stays null until the TURN request at the end
		// of the open chain has been parsed; a null name throws.
		if(!name.equals("turnInfo")) { return null; }
		if(turnServer == null) { return null; }
		return turnServer;
	}


	/**
	 * True from the moment authentication is requested; it drops back to false only on an
	 * authentication failure or in dispose(), so while it is true further open() calls just queue
	 * their peer.
	 */
	private boolean isNagOpenStep = false;
	/**
	 * Peers waiting for the channel; the "established" branch of parseMessage passes a snapshot of
	 * this list to onEstablished, so each peer listed there gets one onOpen.
	 */
	private ArrayList<String> nagOpenPeerList = new ArrayList<String>();

	@Override
	public void open(final String peerId) {
		signelingStep = PlayRTCSignalingStatus.OPEN;
		Logger.d(Logger.CF, LOG_TAG, "open[%s, %s] peerId[%s]...", httpUrl, wsUrl, peerId);

		// With the notification channel already established no network step is needed, and onOpen
		// is posted after 100 for this peer alone.
		if( nagSocket!=null && nagSocket.isEstablished() ) {
			if(listener != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_OPEN");
				TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onOpen(peerId);
					}
				}, 100);
			}
		} else {
			// Only the first open() starts the authenticate, TURN, channel chain; the peer is
			// queued in both branches so it is opened when the channel is established.
			if(!isNagOpenStep) {
				nagOpenPeerList.add(peerId);
				sendCreateNAGAuthentication(peerId);
			}
			else {
				nagOpenPeerList.add(peerId);
			}
		}
	}

	
	@Override
	public void connect(final String peerId) {
		signelingStep = PlayRTCSignalingStatus.CONNECT;
		Logger.d(Logger.CF, LOG_TAG, "connect[%s]...", peerId);
		// Registers the peer with an empty session id so that dispose() and close() know it;
		// nothing is sent to the server at this point.
		peerMap.put(peerId, "");
		
		if(listener != null) {
			Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_CONNECT");
			TaskSynchronizer.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onConnect(peerId);
				}
			}, 100);
		}		
	}
	
	
	/**
	 * SendSdp calls this once it is ready to send, which moves the SDP and the candidates it
	 * collected onto the wire through sendNagSdp.
	 */
	private ISdpGenerateListener sendSdpObserver = new ISdpGenerateListener() {
		@Override
		public void onGenerateSdp(String peerId, String sdpType, JSONObject sdp) {
			sendNagSdp(peerId, sdpType, sdp);
		}			
	};
	
	@Override
	public void sendSdp(String peerId, String sdpType, JSONObject sdp) {
		signelingStep = PlayRTCSignalingStatus.SEND_SDP;
		Logger.d(Logger.CF, LOG_TAG, "sendSdp peerId[%s] sdpType[%s] sdp[%s]...", peerId, sdpType, sdp.toString());			
		// A second sendSdp for the same peer replaces the map entry, so the earlier SendSdp can no
		// longer receive candidates from sendCandidate.
		SendSdp offer = new SendSdp(peerId, sdpType, sdp, 2000, sendSdpObserver);
		offerMap.put(peerId, offer);		
	}

	/**
	 * Offers address the peer by its id minus the first two characters, while answers address the
	 * session id stored in peerMap by the incoming "initiate"; either way the message goes out on
	 * a fresh NAGDataSender.
	 */
	private void sendNagSdp(String peerId, String sdpType, JSONObject sdp) {
		Logger.d(Logger.CF, LOG_TAG, "sendNagSdp peerId[%s] sdpType[%s] sdp[%s]...", peerId, sdpType, sdp.toString());
		
		String cmdMsg = null;
		if(nagSocket!=null) {
			try {
				if(sdpType.equals("offer")) {
					cmdMsg = msgHandler.createSendOffer(userName, nagApiVersion, authToken, peerId.substring(2), sdp);					
				} else {
					String sessionId = peerMap.get(peerId);
					cmdMsg = msgHandler.createSendAnswer(userName, nagApiVersion, authToken, sessionId, sdp);
				}
				Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg);
				
				NAGDataSender sender = new NAGDataSender(nagApiVersion, authToken);
				// The type given here shows up in NAGDataSender only in its log and in the check
				// for "close" that mutes error replies.
				sender.sendData(peerId, "offer", cmdMsg);
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
				notiError(peerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
			}
		}
		
		// The pending SendSdp is removed and cleared after sending, which ends candidate buffering
		// for this peer.
		SendSdp offer = offerMap.remove(peerId);
		offer.clear();
		offer = null;
	}

	@Override
	public void sendCandidate(String peerId, JSONObject candidate) {
		signelingStep = PlayRTCSignalingStatus.SEND_CANDIDATE;
		Logger.d(Logger.CF, LOG_TAG, "sendCandidate peerId[%s] candidate[%s]...", peerId, candidate.toString());
		
		// Candidates are kept only while a SendSdp is pending, that is between sendSdp and its
		// generate callback; any that arrive earlier or later are ignored.
		SendSdp offer = offerMap.get(peerId);
		if(offer != null) {
			offer.addCandidate(candidate);
		}
	}

	@Override
	public void sendEnd(String peerId) {
		Logger.d(Logger.CF, LOG_TAG, "sendEnd peerId[%s] NAG Signaling doesn't use End Command", peerId);
	}

	@Override
	public void close(String peerId) {
		signelingStep = PlayRTCSignalingStatus.CLOSE;
		Logger.d(Logger.CF, LOG_TAG, "close peerId[%s] ....", peerId);
		// A peer never passed to connect(), or already removed by an "ended" reply, gives null
		// here and nothing is sent; a peer still holding the empty placeholder sends close with an
		// empty session id.
		String sessionId = peerMap.get(peerId);

		String cmdMsg = null;
		if(nagSocket!=null && sessionId!=null) {
			try {
				cmdMsg = msgHandler.createSendClose(userName, nagApiVersion, authToken, sessionId);
				Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg);
				
				NAGDataSender sender = new NAGDataSender(nagApiVersion, authToken);
				// A reply with status "ended" removes the peer from peerMap; error replies to a
				// close are not reported to the listener.
				sender.sendData(peerId, "close", cmdMsg);
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
				notiError(peerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
			}
		}
	}	

	@Override
	public void dispose() {
		// The keys are copied first because close() replies can remove entries from peerMap while
		// the loop is still running.
		Iterator<String> it = peerMap.keySet().iterator();
		ArrayList<String> peerIds = new ArrayList<String>();
		int peerCnt = 0;

		while (it.hasNext()) {
			String peerId = it.next();
			peerIds.add(peerId);
			peerCnt += 1;
		}
		
		for (int i = 0; i < peerCnt; i++) {
			final String peerId = peerIds.get(i);
			close(peerId);
			try {
				// Blocks the calling thread for 200 ms after each close, so three peers delay the
				// authentication delete by about 600 ms.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Asynchronous; authToken is cleared only when the reply arrives, after this method has
		// already returned.
		sendDeleteNAGAuthentication();

		if(nagSocket!=null) {
			// disconnect() marks the socket as disposed, so its onDisconnect reports
			// onUnEstablished; setting nagSocket to null lets the next open chain build a new one.
			nagSocket.disconnect();
			nagSocket = null;
		}
		// A later open() authenticates again and opens only its own peers.
		isNagOpenStep = false;
		nagOpenPeerList.clear();
	}
	
	@Override
	public void onConnectivityChange(ConnectivityType type,  boolean available, boolean connected) {
		// The reconnect is attempted only on an established channel that dispose() has not closed;
		// otherwise the flag is the only effect.
		networkConnected = connected;

		if(nagSocket != null && nagSocket.isEstablished() && !nagSocket.isDispose()) {
			nagSocket.connect();
		}
	}
	
	
	/**
	 * One-shot carrier for a single command: each instance opens its own websocket to wsUrl, sends
	 * its data once connected, and disconnects after the first text reply, whether that reply is
	 * an error, a status or unparsable.
	 */
	private class NAGDataSender implements WebSocketListener {
		private WebSocketClientImpl wsocket  = null;
		private String    peerId = null;
		private String    data   = null;
		private String    type   = null;
		
		public NAGDataSender(String apiVersion, String authToken) {
			wsocket = new WebSocketClientImpl(URI.create(wsUrl), this, null);
		}

		public void sendData(String peerId, String type, String data) {
			this.peerId = peerId;
			this.data   = data;
			this.type   = type;
			wsocket.connect();
		}		
		
		@Override
		public void onConnect() {
			Logger.d(Logger.CF, LOG_TAG, "wsocket.send %s :: peerId[%s] type[%s], data[%s]", wsUrl, peerId, type, data);
			wsocket.send(data);
		}

		@Override
		public void onMessage(String message) {
			JSONObject oData = null;
			try {
				oData = msgHandler.getObjectFromString(message);
				// Error replies are muted for close commands and for SVC3004; any other id is
				// mapped through getErrorCode and reported with the current signaling step.
				if( oData.has("requestError") ){
					String messageId = msgHandler.getWebSocketErrorString(oData, "messageId");
					String desc = msgHandler.getWebSocketErrorString(oData, "text");
					if(!type.equals("close") && !messageId.equals(SVC3004) ) {
						Logger.e(Logger.CF, LOG_TAG, "NAGSdpSender onMessage Error[%s] %s",messageId, desc);
						notiError(peerId, signelingStep, getErrorCode(messageId), desc);
					}
					wsocket.unregisterListener();
					wsocket.disconnect();
					return;
				}
				
				String status = msgHandler.getWebSocketDataString(oData, "status");
				String sessionId = msgHandler.getWebSocketDataString(oData, "sessionId");
				
				// "trying" carries the session id later used by answers, by close and by the
				// reverse lookup in getPeerIdBySessionId.
				if(status.equals("trying")) {
					peerMap.put(peerId, sessionId);
				} else if(status.equals("accepted")) {
					// nothing to update
				} else if(status.equals("ended")) {
					peerMap.remove(peerId);					
				}
				wsocket.unregisterListener();
				wsocket.disconnect();
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
				notiError(peerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
				wsocket.unregisterListener();
				wsocket.disconnect();
			}
		}

		@Override
		public void onMessage(byte[] data) {
			/* NO Code */
		}

		@Override
		public void onDisconnect(int code, String reason) {
			/* NO Code */
		}

		/**
		 * Reports SOCKET_ERROR for the peer this sender was carrying; the socket is not
		 * disconnected here.
		 */
		@Override
		public void onError(int code, String desc) {
			Logger.d(Logger.CF, LOG_TAG, "NAGSdpSender onError[%s] [%s]", code, desc);
			notiError(peerId, signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "SOCKET_ERROR");
		}		
	}
	
	/**
	 * Callbacks from NAGWebSocketClient.parseMessage back into the adapter, carrying peers that
	 * were already resolved from session ids.
	 */
	private interface INAGWebSocketListener {
		public void onEstablished(String[] peerIds);
		public void onUnEstablished();
		public void onReceiveOfferSdp(String peerId, JSONObject sdp);
		public void onReceiveAnswerSdp(String peerId, JSONObject sdp);
		public void onEnded(String peerId);
	}
	
	/**
	 * Turns notification-channel events into listener callbacks, each posted with a 100 delay.
	 */
	private INAGWebSocketListener socketObserver = new INAGWebSocketListener() {
		@Override
		public void onEstablished(String[] peerIds) {
			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocket Established....");
			
			if(listener != null && peerIds != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_OPEN");
				// One posted onOpen for each queued peer; an empty array posts nothing.
				int cnt = peerIds.length;
				for(int i=0; i<cnt; i++){
					final String peerId = peerIds[i];
					TaskSynchronizer.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onOpen(peerId);
						}
					}, 100);
				}
			}
		}
		
		@Override
		public void onUnEstablished() {
			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocket UnEstablished....");
		}
		
		@Override
		public void onReceiveOfferSdp(final String peerId, final JSONObject sdp) {
			Logger.d(Logger.CF, LOG_TAG, "notiObserver.onReceiveOfferSdp peerId[%s] sdpType[offer] sdp[%s]", peerId, sdp.toString());
			final ArrayList<JSONObject> candiList = null;
			if(listener != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_SDP");
				TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onReceiveSdp(peerId, "offer", sdp);
					}
				}, 100);				
			}
		}

		@Override
		public void onReceiveAnswerSdp(final String peerId, final JSONObject sdp) {
			Logger.d(Logger.CF, LOG_TAG, "peerId[%s] sdpType[Answer] sdp[%s]", peerId, sdp.toString());
			final ArrayList<JSONObject> candiList = null;
			if(listener != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_SDP");
				TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onReceiveSdp(peerId, "answer", sdp);
					}
				}, 100);				
			}
		}
		
		// Sends a close for the ended session; a null peerId from a failed reverse lookup finds no
		// entry in the HashMap, so nothing is sent.
		@Override
		public void onEnded(String peerId) {
			close(peerId);
		}
	};
	
	
	/**
	 * Static and holding the client only through a WeakReference, so queued messages do not keep a
	 * discarded client alive; the no-argument Handler constructor binds it to the Looper of the
	 * thread that builds NAGWebSocketClient, and that thread must have one.
	 */
	static class ResultHandler extends Handler {
		private final WeakReference<NAGWebSocketClient> msgProcessor;
		
		ResultHandler(NAGWebSocketClient processor) {
			msgProcessor = new WeakReference<NAGWebSocketClient>(processor);
		}
		
		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			
			NAGWebSocketClient processor = msgProcessor.get();
			if(processor != null) {
				processor.parseMessage(message);
			}			
		}
	};

	
	/**
	 * The long-lived notification channel: on connect it asks for a channel, replies are parsed on
	 * the handler thread, and a timer repeats the request before the channel lifetime runs out.
	 */
	private class NAGWebSocketClient extends WebSocketClientImpl implements WebSocketListener, TimerHandler {

		private TimerUtil timer = null;
		private String targetPeerId = null;
		/**
		 * Set once the first "established" reply has been handled and cleared by disconnect(); it
		 * gates the open fast path and the reconnect in onConnectivityChange.
		 */
		private boolean established = false;
		/**
		 * Set only by disconnect(); it separates an intentional close from a remote drop in
		 * onDisconnect.
		 */
		private boolean onDispose = false;
		private String apiVersion = null;
		private String authToken = null;
		private long channelLifetime = 0;
		private ResultHandler msgParserHandler = null;
		private INAGWebSocketListener listener = null;
		
		public NAGWebSocketClient(URI uri, String apiVersion, String authToken, INAGWebSocketListener socketObserver) {
			super(uri, null, null);
			this.apiVersion = apiVersion;
			this.authToken = authToken;
			
			this.listener = socketObserver;
			msgParserHandler = new ResultHandler(this);
			setListener(this);
			timer = new TimerUtil();
		}

		public boolean isEstablished() {
			return established;
		}
		
		public boolean isDispose() {
			return onDispose;
		}
		
		/**
		 * Records the peer for error reports; an established socket is not reconnected.
		 */
		public void connect(String peerId) {
			targetPeerId = peerId;
			if( !established ) {
				super.connect();
			}
		}

		@Override
		public void disconnect() {
			// Both flags are set before the socket closes so that onDisconnect already sees
			// onDispose as true.
			established = false;
			onDispose   = true;
			super.disconnect();	
		}

		public void sendData(String peerId, String data) {
			targetPeerId = peerId;
			super.send(data);
		}
		
		// ////////////////////////////////////////////////////////////////////////////////////////////
		//
		//			WebSocketListener
		//
		// ////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void onTimer(long millisUntil) {
			// Renewal sends the same channel request again on the open socket; the reply is
			// ignored because the channel is already established.
			onConnect();
		}

		@Override
		public void onConnect() {
			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient onConnect...");
			String peerId = targetPeerId;

			// Without a token no request is sent, so the channel never reaches "established" and
			// queued peers never get onOpen.
			if (authToken == null) {
				return;
			}
			
			try {
				String cmdMsg = msgHandler.createNotificationChannel(userName, apiVersion, authToken);
				Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg.toString());				
				send(cmdMsg);
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
				notiError(peerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
			}
		}

		@Override
		public void onMessage(String message) {
			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient onMessage [%s]",message);		

			// Moves parsing off the socket callback onto the handler thread, 100 after receipt.
			Message msg = msgParserHandler.obtainMessage(0,0,0,message);
			msgParserHandler.sendMessageDelayed(msg, 100);
		}

		@Override
		public void onMessage(byte[] data) {
			/* NO Code */
		}

		@Override
		public void onDisconnect(int code, String reason) {
			// The renewal timer stops on every disconnect, dispose() included.
			timer.stop();
			// Only a disconnect started by dispose() reports onUnEstablished; a remote drop just
			// stops the timer.
			if(onDispose) {
				listener.onUnEstablished();
			}
		}

		@Override
		public void onError(int code, String desc) {
			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient onError[%s] [%s]", code, desc);
			// The error goes to the last target peer, or to "" when there is none, and the target
			// is then forgotten.
			notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "SOCKET_ERROR");
			targetPeerId = null;
		}
		
		private void parseMessage(String message) {
			JSONObject oData = null;
			try {
				oData = msgHandler.getObjectFromString(message);
				
				// An error reply is reported but parsing goes on, so a reply that also holds a
				// service and status is still handled below.
				if( oData.has("requestError") ){
					String messageId = msgHandler.getWebSocketErrorString(oData, "messageId");
					String desc = msgHandler.getWebSocketErrorString(oData, "text");
					Logger.e(Logger.CF, LOG_TAG, "NAGWebSocketClient onMessage Error[%s] %s",messageId, desc);
					notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, getErrorCode(messageId), "NAG::" + desc);
				}
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
				notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
				return;
			}
			
			String service  = null;
			String status   = null;
			String sessionId = null;			
			try {
				service   = msgHandler.getWebSocketServiceName(oData);
				status    = msgHandler.getWebSocketDataString(oData, "status");
			} catch ( JSONException e ) {
				Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
				notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
				return;
			}

			Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient service[%s] status[%s]", service, status);
			
			
			if(service.equals("notificationchannel")  ) {
				if(status.equals("established")) {
					// Repeated "established" replies, such as those answering renewals, are
					// ignored once the channel is up.
					if(established) {
						return;
					}
					try {
						String sChannelLifetime = msgHandler.getWebSocketDataString(oData, "channelLifetime");
						channelLifetime = Long.parseLong(sChannelLifetime);
						String channelType = msgHandler.getWebSocketDataString(oData, "channelType");
						Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient channelLifetime[%s] channelType[%s]", sChannelLifetime, channelType);
						
						isNagOpenStep = true;
						String[] peers = nagOpenPeerList.toArray(new String[nagOpenPeerList.size()]);
						listener.onEstablished(peers);

						// Clearing the target keeps later channel errors from being reported
						// against the peer that started the open.
						targetPeerId = null;
						established = true;
						// renew the channel 50 seconds before its lifetime runs out
						timer.setInterval((channelLifetime-50)*1000, this);
					} catch ( JSONException e ) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}
				}
			} else if(service.equals("webrtcsignaling")) {
				try {
					sessionId = msgHandler.getWebSocketDataString(oData, "sessionId");
					// An incoming offer; its session id is stored under the caller's peer id so
					// that the answer in sendNagSdp can address it.
					if(status.equals("initiate")) {
						String peerId  = msgHandler.getWebSocketDataString(oData, "originatorAddress");
						// restore the "PR" prefix that is stripped from peer ids before sending
						if(peerId.length() == 15) {
							peerId = "PR" + peerId; 
						}
						JSONObject sdp = msgHandler.getWebSocketSDPData(oData);
						peerMap.put(peerId, sessionId);
						listener.onReceiveOfferSdp(peerId, sdp);
					}
					else if(status.equals("accepted")) {
						// An answer to one of our offers; the peer comes from the session id
						// stored by the "trying" reply.
						signelingStep = PlayRTCSignalingStatus.RECV_SDP;
						String peerId  = getPeerIdBySessionId(sessionId);
						JSONObject sdp = msgHandler.getWebSocketSDPData(oData);
						listener.onReceiveAnswerSdp(peerId, sdp);
					}
					else if(status.equals("ended")) {
						String peerId  = getPeerIdBySessionId(sessionId);
						String reason  = msgHandler.getWebSocketDataString(oData, "reason");
						Logger.d(Logger.CF, LOG_TAG, "NAGWebSocketClient ended[%s] reason[%s]", peerId, reason);
						listener.onEnded(peerId);
					}
				} catch ( JSONException e ) {
					Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
					notiError((targetPeerId!=null)?targetPeerId:"", signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
				}
			}
		}
		
	}
	
	/**
	 * The socket is built only once; later calls only record the peer and connect if not yet
	 * established.
	 */
	private void createNotificationChannel(String peerId, String apiVersion, String authToken) {
		if(nagSocket == null) {
			nagSocket = new NAGWebSocketClient(URI.create(wsUrl), apiVersion, authToken, socketObserver);
		}
		nagSocket.connect(peerId);
	}
	
	/**
	 * Linear scan that returns the first peer whose stored session id equals the argument; it
	 * returns null when sessionId is null or no entry matches, and empty placeholders never match
	 * a non-empty id.
	 */
	private String getPeerIdBySessionId(String sessionId) {
		String peerId = null;
		Iterator<String> it = peerMap.keySet().iterator();
		
		while (it.hasNext()) {
			String pid = it.next();
			String sid = peerMap.get(pid);
			if(sessionId!=null && sessionId.equals(sid)) {
				peerId = pid;
				break;
			}
		}
		return peerId;
	}
	
	/**
	 * SVC3004 and SVC3101 both map to TOKEN_INVALID; any id not listed, SUCCESS included, falls
	 * through to SOCKET_ERROR, and a null messageId throws.
	 */
	private PlayRTCSignalingCode getErrorCode(String messageId) {
		if( messageId.equals(SVC0001) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC0002) ) {
			return PlayRTCSignalingCode.INPUT_INVALID;
		}
		else if( messageId.equals(SVC3001) ) {
			return PlayRTCSignalingCode.MESSAGE_SYNTAX;
		}
		else if( messageId.equals(SVC3003) ) {
			return PlayRTCSignalingCode.USER_INVALID;
		}
		else if( messageId.equals(SVC3002) ) {
			return PlayRTCSignalingCode.REQUEST_INVALID;
		}
		else if( messageId.equals(SVC3004) ) {
			return PlayRTCSignalingCode.TOKEN_INVALID;
		}
		else if( messageId.equals(SVC3101) ) {
			return PlayRTCSignalingCode.TOKEN_INVALID;
		}
		else if( messageId.equals(SVC3100) ) {
			return PlayRTCSignalingCode.SERVICE_INVALID;
		}
		else if( messageId.equals(SVC3102) ) {
			return PlayRTCSignalingCode.USER_INVALID;
		}
		else if( messageId.equals(SVC3110) ) {
			return PlayRTCSignalingCode.TOKEN_EXPIRED;
		}
		else if( messageId.equals(SVC3111) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3112) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3200) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3201) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3202) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3300) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		else if( messageId.equals(SVC3500) ) {
			return PlayRTCSignalingCode.SERVICE_ERROR;
		}
		return PlayRTCSignalingCode.SOCKET_ERROR;
	}
	
	private void sendCreateNAGAuthentication(String peerId) {
		Logger.d(Logger.CF, LOG_TAG, "sendCreateNAGAuthentication userName[%s]", userName);
		
		// Set before the asynchronous request so that open() calls made while it is in flight only
		// queue their peers.
		isNagOpenStep = true;
		// The peer id rides along as the callback's return parameter so that failures are reported
		// against the peer that started the chain.
		String sParam = new String(peerId);	
		final Object returnObject = sParam;
		serviceHelper.createNagAuth(userName, returnObject, new PlayRTCServiceHelperListener() {
			@Override
			public void onServiceHelperResponse(int code, String statusMsg, Object returnParam, JSONObject oData) {
				String returnPeerId = (String)returnParam;

				Logger.d(Logger.CF, LOG_TAG, "sendCreateNAGAuthentication Response[create authentication] [%s]", oData.toString());
				
				try {
					String errCode = msgHandler.getAuthenticationErrorCode(oData);
					if(errCode != null) {
						String errDesc = msgHandler.getAuthenticationErrorMessage(oData);
						// The open step ends, so a later open() authenticates again.
						isNagOpenStep = false;
						nagOpenPeerList.clear();
						notiError(returnPeerId, PlayRTCSignalingStatus.OPEN, PlayRTCSignalingCode.SERVICE_ERROR, errDesc);
						return;
					}
					
					userName    = msgHandler.getAuthenticationDataString(oData, "userName");
					authExpires = msgHandler.getAuthenticationDataString(oData, "authExpires");
					authToken   = msgHandler.getAuthenticationDataString(oData, "authToken");
					
					// The notification channel is created only from the TURN response, so the open
					// chain continues from here only while turnServer is null.
					if(turnServer == null) {
						sendTurnServerInfo(returnPeerId);
					}
					
				} catch ( JSONException e ) {
					Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX command[create authentication] [%s]", e.getLocalizedMessage());
					isNagOpenStep = false;
					nagOpenPeerList.clear();
					notiError(returnPeerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "[create authentication] MESSAGE_SYNTAX_ERROR");
				}
			}
			
			@Override
			public void onServiceHelperFail(int code, String statusMsg, Object returnParam) {
				
				String returnPeerId = (String)returnParam;
				
				Logger.e(Logger.CF, LOG_TAG, "sendCreateNAGAuthentication Request command[%s] Error[%d] %s", "createNagAuth", code, statusMsg);
				// Resetting the open state and the queue lets the next open() start authentication
				// again instead of waiting on a chain that has stopped.
				isNagOpenStep = false;
				nagOpenPeerList.clear();
				notiError(returnPeerId, signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "[create authentication] SOCKET_ERROR");
			}
		});
	}
	
	
	private void sendDeleteNAGAuthentication() {
		// Nothing to delete before a token exists or after a previous delete cleared it.
		if( authToken==null || authToken.isEmpty() ) {
			return;
		}
		
		String sParam = new String(userId);	
		final Object returnObject = sParam;
		
		serviceHelper.deleteNagAuth(userName, returnObject, new PlayRTCServiceHelperListener() {
			@Override
			public void onServiceHelperResponse(int code, String statusMsg, Object returnParam, JSONObject oData) {
				String returnUserId = (String)returnParam;
				
				Logger.d(Logger.CF, LOG_TAG, "sendDeleteNAGAuthentication Response[delete authentication] [%s]", oData.toString());
				
				try {
					String errCode = msgHandler.getAuthenticationErrorCode(oData);
					if(errCode != null) {
						String errDesc = msgHandler.getAuthenticationErrorMessage(oData);
						notiError(returnUserId, PlayRTCSignalingStatus.SEND_END, PlayRTCSignalingCode.SERVICE_ERROR, errDesc);
						return;
					}

					userName    = msgHandler.getAuthenticationDataString(oData, "userName");
					// Clearing the credentials makes the next open chain authenticate from
					// scratch.
					authExpires = null;
					authToken   = null;
					
				} catch ( JSONException e ) {
					Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX command[delete authentication] [%s]", e.getLocalizedMessage());
					notiError(returnUserId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "[delete authentication] MESSAGE_SYNTAX_ERROR");
				}
			}
			
			@Override
			public void onServiceHelperFail(int code, String statusMsg, Object returnParam) {
				String peerId = (String)returnParam;
				Logger.e(Logger.CF, LOG_TAG, "sendDeleteNAGAuthentication Request command[%s] Error[%d] %s", "deleteNagAuth", code, statusMsg);
				notiError(peerId, signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "[delete authentication] SOCKET_ERROR");
			}
		});
	}
	
	
	
	/**
	 * Refreshes userName, authExpires and authToken in the same way as create authentication, but
	 * without touching the open state or fetching TURN data.
	 */
	private void sendUpdateNAGAuthentication(String peerId) {
		String sParam = new String(peerId);	
		final Object returnObject = sParam;
		
		serviceHelper.updateNagAuth(userName, returnObject, new PlayRTCServiceHelperListener() {
			@Override
			public void onServiceHelperResponse(int code, String statusMsg, Object returnParam, JSONObject oData) {
				String returnPeerId = (String)returnParam;

				Logger.d(Logger.CF, LOG_TAG, "sendUpdateNAGAuthentication Response[%s]", oData.toString());
				
				try {
					String errCode = msgHandler.getAuthenticationErrorCode(oData);
					if(errCode != null) {
						String errDesc = msgHandler.getAuthenticationErrorMessage(oData);
						notiError(returnPeerId, PlayRTCSignalingStatus.OPEN, PlayRTCSignalingCode.SERVICE_ERROR, errDesc);
						return;
					}
					
					userName    = msgHandler.getAuthenticationDataString(oData, "userName");
					authExpires = msgHandler.getAuthenticationDataString(oData, "authExpires");
					authToken   = msgHandler.getAuthenticationDataString(oData, "authToken");
				} catch ( JSONException e ) {
					Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX command[update authentication] [%s]", e.getLocalizedMessage());
					notiError(returnPeerId, signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "[update authentication] MESSAGE_SYNTAX_ERROR");
				}
			}
			
			@Override
			public void onServiceHelperFail(int code, String statusMsg, Object returnParam) {
				String peerId = (String)returnParam;
				Logger.e(Logger.CF, LOG_TAG, "sendUpdateNAGAuthentication Request command[%s] Error[%d] %s", "updateNagAuth", code, statusMsg);
				notiError(peerId, signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "[update authentication] SOCKET_ERROR");
			}
		});		
	}
		

	/**
	 * Carries the peer id through the HTTP request; command keeps its default "regist" and only
	 * appears in log and error text.
	 */
	private class QueItem {
		public QueItem() {
			peerId = "";			
			command = "regist";
			bodyData = "";
		}
		
		String peerId;
		String command;
		String bodyData;
	}
	
	private void sendTurnServerInfo(String peerId) {
		// With nagApiVersion "v1" the URL is httpUrl + "/webrtcsignaling/v1/" + userName +
		// "/turnserver?authToken=" + token; the log cuts it at the query so the token is not
		// printed.
		String serviceUrl = httpUrl +"/webrtcsignaling/"+ nagApiVersion +"/"+ userName
				+"/turnserver?authToken="+ authToken;
		Logger.d(Logger.CF, LOG_TAG, "sendTurnServerInfo url[%s] ", serviceUrl.substring(0, serviceUrl.lastIndexOf("?authToken=")));
		
		HttpRequest http = new HttpRequest();
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
		QueItem item = new QueItem();
		item.peerId = peerId;
		
		http.doGet(serviceUrl, headers, item, new HttpRequestListener() {
			@Override
			public void onHttpResponse(int httpCode, String statusMsg, String sData, Object returnParam) {
				Logger.d(Logger.CF, LOG_TAG, "turnserver\n %s", sData);
				
				QueItem item = (QueItem)returnParam;
				try {
					JSONObject oData = msgHandler.getObjectFromString(sData);
					
					turnServer = msgHandler.getTurnServerData(oData);
					
					// Only the first successful TURN reply builds the notification channel; later
					// replies just refresh turnServer.
					if( nagSocket == null ) {
						createNotificationChannel(item.peerId, nagApiVersion, authToken);
					}
					
				} catch ( JSONException e ) {
					Logger.e(Logger.CF, LOG_TAG, "command[%s] JSONException MESSAGE_SYNTAX[%s]", item.command, e.getLocalizedMessage());
					// Parse failures are reported with an empty peer id, not the queued peer.
					notiError("", signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "[" + item.command + "] MESSAGE_SYNTAX_ERROR");
				}
			}

			@Override
			public void onHttpRequestError(int code, String statusMsg, Object returnParam) {
				QueItem requestItem = (QueItem)returnParam;
				String peerId = requestItem.peerId;
				Logger.e(Logger.CF, LOG_TAG, "HTTP Request command[%s] Error[%d] %s", requestItem.command, code, statusMsg);
				notiError(peerId, signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "[" + requestItem.command + "] SOCKET_ERROR");
			}
		});
	}
	
	
	/**
	 * Logs at once and delivers onError 100 later through TaskSynchronizer; with no listener the
	 * error is only logged.
	 */
	private void notiError(final String peerId, final PlayRTCSignalingStatus status, final PlayRTCSignalingCode code, final String desc) {
		Log.e(LOG_TAG, "[" + peerId + "] code[" + code + "] [" + desc + "]");
		
		if(listener != null) {
			TaskSynchronizer.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onError(peerId, status, code, desc);
				}
			}, 100);
		}
	}

}
