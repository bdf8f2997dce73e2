/*
 * Adapts a JSON command protocol carried over a WebSocket to the callbacks of an
 * IPlayRTCChannelingListener. Outbound calls such as connect, ready, sendSdp and disconnectChannel
 * build a message through DefaultChannelingMessage and send it on the current
 * WebSocketChannelClient. Inbound text frames reach wcListener.onMessage, which dispatches on the
 * header fields "command" and "commandType" and posts the matching listener event through
 * TaskSynchronizer. Socket errors and JSON failures go to the listener through notiError, together
 * with the step last stored in channelingStep. open() must run first, because it creates the
 * client the send methods use, and the "connect" response supplies the userId that sendSdp,
 * sendCandidate and the "close" handler depend on.
 */
package com.weldano.playrtc.connector.channel.impl;

import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.connector.channel.IPlayRTCChannelingAdapter;
import com.weldano.playrtc.connector.channel.IPlayRTCChannelingListener;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.network.websocket.WebSocketChannelClient;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultChannelAdapterImpl implements IPlayRTCChannelingAdapter {
	private static final String LOG_TAG = DefaultChannelAdapterImpl.class.getSimpleName();

	/**
	 * Current socket client. It is replaced by open() and by reconnect(), and is null before
	 * open() and after dispose(). connect, ready, accept, reject, others, userdefined, sendSdp,
	 * sendCandidate and peerClose call send on it without a null check, so they rely on open()
	 * having run.
	 */
	private WebSocketChannelClient websocket = null;
	/**
	 * Builds every outbound message and parses every inbound one. It also holds the channel id,
	 * token, uid and userId that this adapter pushes into it, so messages built later carry those
	 * values.
	 */
	private DefaultChannelingMessage msgHandler = null;
	/**
	 * A serialized reconnect request. While it is non-null, the next onConnect sends it instead of
	 * raising onOpen. It is cleared once sent, or by open().
	 */
	private String reconnectMsg = null;
    
    /**
     * Receives all channel events. close() sets it to null, and every posted Runnable checks it
     * again when it runs, so events queued before close() are dropped rather than delivered.
     */
    private IPlayRTCChannelingListener listener = null;
    /**
     * Server-assigned id, taken from the receiver id of a successful "connect" or "reconnect"
     * response. It stays null until then, yet sendSdp and sendCandidate pass it and the "close"
     * handler compares against it.
     */
    private String userId = null;
    private String userUid = null;
    private String channelId = null;
    private String token = null;
    
    private boolean callConnect = false;
    private boolean callClose = false;
    /**
     * URL saved by open(), so that reconnect() can build a fresh client for the same endpoint.
     */
    private String wsUrl = null;

	/**
	 * Last protocol step, starting at NONE. Each outbound call and most inbound commands overwrite
	 * it. getStep() exposes it, and notiError attaches it to every error report.
	 */
	private PlayRTCChannelingStatus channelingStep = PlayRTCChannelingStatus.NONE;

	/**
	 * Only the message handler exists after construction; no socket is created until open().
	 */
	public DefaultChannelAdapterImpl() {
		this.msgHandler = new DefaultChannelingMessage();
        
	}
	
	public PlayRTCChannelingStatus getStep() {
		return this.channelingStep;
	}
	
	/**
     * 채널링 어댑터의 이벤트 수신 리스너를 설정한다.
     * @param listener 채널링 어댑터 이벤트 리스너
     */
	public void setListener(IPlayRTCChannelingListener listener){
		this.listener = listener;
	}
	
	/**
	 * Returns null until a successful connect or reconnect response has been handled.
	 */
	public String getUserId() {
		return this.userId;
	}

    /**
     * Sets the step to OPEN and starts a new client bound to wcListener. Success is not reported
     * here: onOpen arrives later through wcListener.onConnect, after a 10 ms post.
     */
    public void open(String url) {
    	this.channelingStep = PlayRTCChannelingStatus.OPEN;
    	Logger.d(Logger.CF, LOG_TAG,"open[%s]...", url);
    	// A reconnect request left by a failed reconnect() is dropped, so this connection raises onOpen.
    	this.reconnectMsg = null;
    	this.websocket = new WebSocketChannelClient(URI.create(url), wcListener);
        this.websocket.connect();
        this.wsUrl = url;
	};
	
    /**
     * Stores channelId, token and uid both in fields and in msgHandler before building the connect
     * message, so the message carries them. A true result only means send was called. Whether the
     * channel was joined is reported later, when the "connect" response handler raises onConnect
     * or an error. A JSONException is reported as MESSAGE_SYNTAX with an empty target, and the
     * method returns false.
     */
    public boolean connect(String channelId, String token, String uid, SDKEnvInfo sdkEnv) {
    	
    	Logger.d(Logger.CF, LOG_TAG,"connect channelId[%s]...", channelId);
		this.callConnect = true;
    	this.channelingStep = PlayRTCChannelingStatus.CONNECT;
    	this.channelId = channelId;
    	this.token = token;
    	this.userUid = uid;
    	// These setters must run before createConnectMessage, and before any later message is
    	// built from the handler's stored values.
    	this.msgHandler.setChannelId(this.channelId);
    	this.msgHandler.setToken(this.token);
    	this.msgHandler.setUserUid(this.userUid);
        try {
        	JSONObject cmdMsg = this.msgHandler.createConnectMessage(sdkEnv);
        	this.websocket.send(cmdMsg.toString());
        }catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
        return true;
    }
    
    /**
     * Acts only when a client exists and reports itself not connected. A still-connected client,
     * or no client at all (open() never called, or dispose() already run), gives false without any
     * event. On success a new client to wsUrl is started, and the reconnect message waits in
     * reconnectMsg until that client's onConnect sends it.
     */
    public boolean reconnect(String channelId, String token, String userId, SDKEnvInfo sdkEnv) {
    	if(this.websocket != null && this.websocket.isConnected() == false){
    		this.channelingStep = PlayRTCChannelingStatus.RECONNECT;
    		
    		try {
        		// The message is built before the client is replaced. A JSONException therefore
        		// leaves the old client and reconnectMsg unchanged, is reported as MESSAGE_SYNTAX,
        		// and returns false.
        		JSONObject cmdMsg = this.msgHandler.createReConnectMessage(sdkEnv);
    			this.reconnectMsg = cmdMsg.toString();
    	    	// Reuses the URL saved by open(). The old client object is simply replaced here.
    	    	this.websocket = new WebSocketChannelClient(URI.create(this.wsUrl), wcListener);
    	        this.websocket.connect();
    		} catch (JSONException e) {
    			notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX,e.getLocalizedMessage(), "");
                return false;
    		}
    		return true;
    	}
    	else{
    		return false;
    	}
    }

	/**
	 * Sends a ready request for peerId and sets the step to PEER_READY. The answer arrives as a
	 * "ready" response, which onMessage turns into onAccept or onReject depending on its status
	 * field.
	 */
	public boolean ready(String peerId) {
		Logger.d(Logger.CF, LOG_TAG,"ready peerId[%s]", peerId);
		this.channelingStep = PlayRTCChannelingStatus.PEER_READY;
		try {
			JSONObject cmdMsg = this.msgHandler.createReadyMessage(peerId);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
		return true;
	}

	/**
	 * Sends a ready response built with true for peerId. reject() sends the same message built
	 * with false. Both set the step before sending, so an error report names the attempted step.
	 */
	public boolean accept(String peerId) {
		Logger.d(Logger.CF, LOG_TAG,"accept peerId[%s]", peerId);
		this.channelingStep = PlayRTCChannelingStatus.PEER_PARTNER_ACCEPTED;
		
		try {
			JSONObject cmdMsg = this.msgHandler.createResReadyMessage(peerId, true);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
		return true;
	}

	/**
	 * Mirror of accept(), with false passed to createResReadyMessage and the step
	 * PEER_PARTNER_REJECTED.
	 */
	public boolean reject(String peerId) {
		Logger.d(Logger.CF, LOG_TAG,"reject peerId[%s]", peerId);
		this.channelingStep = PlayRTCChannelingStatus.PEER_PARTNER_REJECTED;
		
		try {
			JSONObject cmdMsg = this.msgHandler.createResReadyMessage(peerId, false);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
		return true;
	}

	/**
	 * Requests the list of other users. The "others" response handler delivers it through
	 * onOtherUsers.
	 */
	public boolean others() {
		Logger.d(Logger.CF, LOG_TAG,"others");
		this.channelingStep = PlayRTCChannelingStatus.PEER_OTHER;
		
		try {
			JSONObject cmdMsg = this.msgHandler.createOthersMessage();
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
		return true;
	}

	/**
	 * On a JSONException, one MESSAGE_SYNTAX error is raised per entry in peerIds, each naming
	 * that peer as its target. An empty array therefore gives no error callback, although the
	 * method still returns false.
	 */
	public boolean userdefined(String[] peerIds, String data) {
		Logger.d(Logger.CF, LOG_TAG,"userdefined peerIds[%s] data[%s]", peerIds, data);
		this.channelingStep = PlayRTCChannelingStatus.USER_DEFINED;
		
		try {
			JSONObject cmdMsg = this.msgHandler.createUserDefinedMessage(peerIds, data);
        	this.websocket.send(cmdMsg.toString());
        }catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException peerIds[%s] MESSAGE_SYNTAX[%s]", peerIds, e.getLocalizedMessage());
            for (int i = 0; i < peerIds.length; i++) {
            	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), peerIds[i]);
            }
        	return false;
        }
		return true;
	}

	/**
	 * Passes the stored token and the server-assigned userId, so this is only meaningful after a
	 * successful connect response. Before that, userId is still null.
	 */
	public boolean sendSdp(String peerId, String sdpType, JSONObject sdp) {
		this.channelingStep = PlayRTCChannelingStatus.SEND_SDP;
		// SDP를 전송 대상 단말에 전송한다.
    	Logger.d(Logger.CF, LOG_TAG,"sendSdp peerId[%s] sdpType[%s]...", peerId, sdpType);
    	try {
    		JSONObject cmdMsg = this.msgHandler.createSDPMessage(this.token, this.userId, peerId, sdpType, sdp);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
    	return true;
	}

	/**
	 * Same pattern as sendSdp. The message is built from token, userId, peerId and the candidate
	 * object.
	 */
	public boolean sendCandidate(String peerId, String candidateType, JSONObject candidate) {
		this.channelingStep = PlayRTCChannelingStatus.SEND_CANDIDATE;
    	// Candidate을 전송 대상 단말에 전송한다.
    	Logger.d(Logger.CF, LOG_TAG,"sendCandidate peerId[%s]...", peerId);
    	try {
    		JSONObject cmdMsg = this.msgHandler.createCandidateMessage(this.token, this.userId, peerId, candidate);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
        	return false;
        }
    	return true;
	}

	/**
	 * createP2PCloseMessage takes an array, so the single peer is wrapped as a one-element array.
	 * Unlike most senders here, a failure names peerId as the error target.
	 */
	public boolean peerClose(String peerId) {
		Logger.d(Logger.CF, LOG_TAG,"peerClose peerId[%s]", peerId);
		this.channelingStep = PlayRTCChannelingStatus.PEER_CLOSE;
		
		try {
    		String[] peerIds = {peerId};
			JSONObject cmdMsg = this.msgHandler.createP2PCloseMessage(peerIds);
        	this.websocket.send(cmdMsg.toString());
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException peerIds[%s] MESSAGE_SYNTAX[%s]", peerId, e.getLocalizedMessage());
        	this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), peerId);
        	return false;
        }
		return true;
	}

	/**
	 * Only detaches the listener and marks the step CLOSE. The socket stays open until dispose().
	 * From here on, every queued or future callback finds a null listener and does nothing.
	 */
	public boolean close() {
		Logger.d(Logger.CF, LOG_TAG,"close");
		this.listener = null;
		this.channelingStep = PlayRTCChannelingStatus.CLOSE;
		return true;
	}

    /**
     * Sets the step to ON_CLOSE and sends the disconnect message. With no client there is nothing
     * to send, so onClose is raised locally after 100 ms instead. With a client, this method
     * raises no event itself.
     */
    public boolean disconnectChannel(final String peerId) {
    	Logger.d(Logger.CF, LOG_TAG,"disconnectChannel");
    	try {
    		this.callClose = true;
    		this.channelingStep = PlayRTCChannelingStatus.ON_CLOSE;
    		JSONObject cmdMsg = this.msgHandler.createDisconnectChannelMessage(peerId);
			if(this.websocket != null){
				this.websocket.send(cmdMsg.toString());
			}
			else{
				if (this.listener != null) {
                    // The listener is checked again when the Runnable runs, because close() may
                    // clear it during the 100 ms delay.
                    TaskSynchronizer.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (DefaultChannelAdapterImpl.this.listener != null) {
								DefaultChannelAdapterImpl.this.listener.onClose();
							}
						}
					}, 100);
				}
			}
            return true;
        } catch (JSONException e) {
        	Logger.e(Logger.CF, LOG_TAG,"JSONException disconnectChannel MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
			if (this.listener != null) {
                TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (DefaultChannelAdapterImpl.this.listener != null) {
							DefaultChannelAdapterImpl.this.listener.onClose();
						}
					}
				}, 100);
				return true;
            }
			return false;
        }
    }

    /**
     * Same flow as disconnectChannel, but sends the delete-channel message. Without a client it
     * raises onClose locally after 100 ms.
     */
    public boolean deleteChannel() {
    	Logger.d(Logger.CF, LOG_TAG,"deleteChannel");
    	try {
    		this.callClose = true;
    		this.channelingStep = PlayRTCChannelingStatus.ON_CLOSE;
    		JSONObject cmdMsg = this.msgHandler.createDeleteChannelMessage();
			if(this.websocket != null){
				this.websocket.send(cmdMsg.toString());
			}
			else{
				if (this.listener != null) {
                    TaskSynchronizer.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (DefaultChannelAdapterImpl.this.listener != null) {
		                    	DefaultChannelAdapterImpl.this.listener.onClose();
		                    }
						}
					}, 100);
				}
			}
            return true;
        } catch (JSONException e) {
        	// As in disconnectChannel, a JSON failure ends in a posted onClose when a listener is
        	// present, and returns false only when none is set.
        	Logger.e(Logger.CF, LOG_TAG,"JSONException deleteChannel MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
			if (this.listener != null) {
                TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (DefaultChannelAdapterImpl.this.listener != null) {
		                	DefaultChannelAdapterImpl.this.listener.onClose();
		                }
					}
				}, 100);
				return true;
            }
			return false;
        }
    }
    
    /**
     * A no-op returning true when there is no client, so it can be called repeatedly. Otherwise
     * wcListener is unregistered from the client before it is disconnected, and the field is
     * cleared. After this, disconnectChannel and deleteChannel take their local onClose path.
     */
    public boolean dispose() {
    	Logger.d(Logger.CF, LOG_TAG,"disposeChannel");
        if (this.websocket == null) {
        	return true;
        }
        this.channelingStep = PlayRTCChannelingStatus.CLOSE;
		this.websocket.unregisterListener();
        this.websocket.disconnect();
        this.websocket = null;
        return true;
    }
	
    /**
     * Leaves channelingStep unchanged. With no client it sends nothing but still returns true. A
     * build failure is reported with the text "sendHealthCheck Fail" in the target position
     * instead of a peer id.
     */
    public boolean sendHealthCheck() {
    	try {
    		JSONObject cmdMsg = this.msgHandler.createHealthMessage();
			if(this.websocket != null){
				this.websocket.send(cmdMsg.toString());
			}
		} catch (JSONException e) {
			Logger.e(Logger.CF, LOG_TAG,"JSONException sendHealthCheck MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "sendHealthCheck Fail");
            return false;
		}
		return true;
    }

    /**
     * Single bridge from client events into the adapter. Every client created by open() or
     * reconnect() is bound to this same instance, so reconnectMsg decides how onConnect behaves.
     */
    private WebSocketChannelClient.WebSocketListener wcListener = new WebSocketChannelClient.WebSocketListener() {
		public void onConnect() {
            Logger.d(Logger.CF, LOG_TAG, "WebSocketListener onConnect");
            // A pending reconnectMsg means this connection was started by reconnect(). It then
            // completes the reconnect handshake rather than raising onOpen.
            if (DefaultChannelAdapterImpl.this.reconnectMsg != null) {
            	Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener onReConnect");
            	// Reconnect 메시지를 전송한다.
                TaskSynchronizer.postDelayed(new Runnable() {
					@Override
					public void run() {
						// dispose() may have cleared the client during the delay.
						if (DefaultChannelAdapterImpl.this.websocket != null) {
							DefaultChannelAdapterImpl.this.websocket.send(reconnectMsg);
						}
	                    reconnectMsg = null;
					}
				}, 100);
            }
            else{
            	// Plain open path: onOpen is posted after 10 ms, and the listener is checked both
            	// before posting and when the Runnable runs.
            	if (DefaultChannelAdapterImpl.this.listener != null) {
                	TaskSynchronizer.postDelayed(new Runnable() {
						@Override
						public void run() {
			            	if (DefaultChannelAdapterImpl.this.listener != null) {
								DefaultChannelAdapterImpl.this.listener.onOpen();
							}
						}
					}, 10);
				}
            }
        }
        
        @Override
        public void onMessage(byte[] data) {
        	// 바이너리 메시지는 처리하지 않는다.
        }
        /**
         * WebSocketListener onDisconnect
         */
	    public void onDisconnect(int code, String reason) {
	    	// Every disconnect is forwarded as onDisconnect with no delay, whatever the code or
	    	// reason. reconnectMsg and channelingStep are left untouched.
	    	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener onDisconnect code[%d] reason[%s]", code, reason);
	    	TaskSynchronizer.postDelayed(new Runnable() {
				@Override
				public void run() {
			    	if (DefaultChannelAdapterImpl.this.listener != null) {
						if (DefaultChannelAdapterImpl.this.listener != null) {
							DefaultChannelAdapterImpl.this.listener.onDisconnect();
						}
			        }
				}
			}, 0);
	    }
        /**
         * WebSocketListener onError
         */
        @Override
        public void onError(int code, String error) {
            // All four known error codes, and any other code, map to SOCKET_ERROR. Only an unknown
            // code replaces the client's error text with "SOCKET_UNKNOWN". The report is made
            // synchronously on the calling thread, not posted.
            if (code == WebSocketChannelClient.ERROR_OPEN_SOCKET) {
                DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.SOCKET_ERROR, error, "");
            } else if (code == WebSocketChannelClient.ERROR_RECV_DATA) {
                DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.SOCKET_ERROR, error, "");
            } else if(code == WebSocketChannelClient.ERROR_SEND_DATA){
            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.SOCKET_ERROR, error, "");
            } else if(code == WebSocketChannelClient.ERROR_CLOSE_SOCKET){
            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.SOCKET_ERROR, error, "");
            } else {
            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.SOCKET_ERROR, "SOCKET_UNKNOWN", "");
            }
        }
        
        /**
         * WebSocketListener onMessage
         */
        @Override
        public void onMessage(String message) {
        	// Parses the frame and reads its two header fields first. A frame that fails to parse
        	// raises MESSAGE_SYNTAX and is dropped. A command whose commandType does not match the
        	// one handled for it, or a command not listed below, is ignored without any callback.
        	JSONObject oData = null;
        	String command = null;
        	String commandType = null;
        	
        	try {
        		oData = msgHandler.getObjectFromString(message);
        		command = msgHandler.getHeaderData(oData, "command");
        		commandType = msgHandler.getHeaderData(oData, "commandType");
        	} catch (JSONException e) {
            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener onMessage[%s]", message);
            	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
            	return;
            }
        	// Response to connect(). The step becomes ON_CONNECT whatever the outcome. On
        	// CODE_SUCCESS, userId is taken from the receiver id and pushed into msgHandler before
        	// onConnect is raised, so later messages carry it. Any other code goes through
        	// processResErrorCode.
        	if(command.equals("connect")){
        		if(commandType.equals("res")){
        			Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_CONNECT[%s]", message);
        			DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_CONNECT;
        			try {
						String code = msgHandler.getBodyHeaderData(oData, "code");
						if (code.equals(DefaultChannelingMessage.CODE_SUCCESS)) {
	        				DefaultChannelAdapterImpl.this.userId = msgHandler.getHeaderReceiverData(oData, "id");
	        				DefaultChannelAdapterImpl.this.msgHandler.setUserId(DefaultChannelAdapterImpl.this.userId);
							final JSONObject[] others = msgHandler.getBodyDataOthers(oData);
							final JSONObject envConstraints = msgHandler.getConstraints(oData);

							if(DefaultChannelAdapterImpl.this.listener != null){
								// Unlike the other handlers, this one uses post rather than
								// postDelayed. The listener receives the userId together with the
								// others array and the environment constraints.
								TaskSynchronizer.post(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
											DefaultChannelAdapterImpl.this.listener.onConnect(DefaultChannelAdapterImpl.this.userId, others, envConstraints);
										}
									}
								});
							}
						} else {
							String desc = msgHandler.getBodyHeaderData(oData, "desc");
							DefaultChannelAdapterImpl.this.processResErrorCode(code, desc, "");
						}
					} catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
					}
        		}
        	}
        	else if(command.equals("on_connect")){
        		if(commandType.equals("req")){
        			Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONCONNECT[%s]", message);
        			DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_PEER_CONNECT;
        			try {
						final JSONObject[] others = msgHandler.getBodyDataOthers(oData);
						if(others != null){
							if(DefaultChannelAdapterImpl.this.listener != null){
								TaskSynchronizer.post(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
											DefaultChannelAdapterImpl.this.listener.onOtherConnect(others);
										}
									}
								});
							}
							// The acknowledgment is sent whether or not a listener is set. A
							// failure to build it is silently ignored.
							try {
		        				JSONObject cmdMsg = msgHandler.createOnResMessage("on_connect");
		        				DefaultChannelAdapterImpl.this.websocket.send(cmdMsg.toString());
				            } catch (JSONException e) {
				            	
				            }
						} else {
			            	Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", "others");
			            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, "JSONException MESSAGE_SYNTAX[others]", "");
						}
					} catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
					}
        		}
        	}
        	else if(command.equals("reconnect")){
        		if(commandType.equals("res")){
        			Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_RECONNECT[%s]", message);
        			DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_RECONNECT;
        			try {
		            	String code = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "code");
						String desc = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "desc");
						if(code.equals(DefaultChannelingMessage.CODE_SUCCESS)){
							DefaultChannelAdapterImpl.this.userId = DefaultChannelAdapterImpl.this.msgHandler.getHeaderReceiverData(oData, "id");
							DefaultChannelAdapterImpl.this.msgHandler.setUserId(DefaultChannelAdapterImpl.this.userId);
							final JSONObject[] others = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataOthers(oData);
							Logger.d(Logger.CF, LOG_TAG, "userId[%s] others[%s]", DefaultChannelAdapterImpl.this.userId, others);

		                    if(DefaultChannelAdapterImpl.this.listener != null){
		                    	TaskSynchronizer.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
											DefaultChannelAdapterImpl.this.listener.onReConnect(others);
										}
									}
								}, 0);
		                    }
						} else {
			            	DefaultChannelAdapterImpl.this.processResErrorCode(code, desc, "");
						}
		            } catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
		            }
        		}
            }
        	else if(command.equals("on_reconnect")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONRECONNECT[%s]", message);
	            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_RECONNECT_PEER;
	            	try {
	            		final JSONObject other = msgHandler.getBodyDataOther(oData);
						Logger.d(Logger.CF, LOG_TAG, "other[%s]", other);
						
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onOtherReConnect(other);
									}
								}
							}, 0);
						}
						try {
	        				JSONObject cmdMsg = msgHandler.createOnResMessage("on_reconnect");
	        				DefaultChannelAdapterImpl.this.websocket.send(cmdMsg.toString());
			            } catch (JSONException e) {
			            }
					} catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_ONRECONNECT MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
					}
        		}
            }
        	else if(command.equals("ready")){
        		if(commandType.equals("res")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_RUREADY[%s]", message);
	            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.PEER_READY;
	            	try {
		            	// ERROR 처리
		            	String code = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "code");
						String desc = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "desc");
						if(code.equals(DefaultChannelingMessage.CODE_SUCCESS)){
							final String status = msgHandler.getBodyDataString(oData, "status");
							final String targetId = msgHandler.getBodyDataString(oData, "targetId");
							boolean bStatus = status.equals("yes") ? true : false; 
		                	
							Logger.d(Logger.CF, LOG_TAG, "status[%s] targetId[%s]", status, targetId);
		                	if(bStatus){
		                		DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.PEER_PARTNER_ACCEPTED;
		                	}
		                	else{
		                		DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.PEER_PARTNER_REJECTED;
		                	}
		                	if(DefaultChannelAdapterImpl.this.listener != null){
		                		if(status.equals("yes")){
		                			TaskSynchronizer.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (DefaultChannelAdapterImpl.this.listener != null) {
												DefaultChannelAdapterImpl.this.listener.onAccept(targetId);
											}
										}
									}, 0);
		                		}
		                		else{
		                			TaskSynchronizer.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (DefaultChannelAdapterImpl.this.listener != null) {
												DefaultChannelAdapterImpl.this.listener.onReject(targetId);
											}
										}
									}, 0);
		                		}
		                	}
						} else {
							DefaultChannelAdapterImpl.this.processResErrorCode(code, desc, "");
	            		}
	            	} catch (JSONException e) {
	            		Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_RUREADY MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
	            		DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX,e.getLocalizedMessage(), "");
	            	}
        		}
        	}
        	else if(command.equals("on_ready")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONRUREADY[%s]", message);
	            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_PEER_READY;
	            	
	            	try {
	            		final String peerId = msgHandler.getBodyDataString(oData, "targetId");
	            		Logger.d(Logger.CF, LOG_TAG, "targetId[%s]", peerId);
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onRing(peerId);
									}
								}
							}, 0);
		                	
		                }
					} catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_ONRUREADY MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
					}
        		}
        	}
        	else if(command.equals("others")){
        		if(commandType.equals("res")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_OTHERS[%s]", message);
	            	try {
	            		DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.PEER_OTHER;
	            		final String code = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "code");
						String desc = DefaultChannelAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "desc");
						if(code.equals(DefaultChannelingMessage.CODE_SUCCESS)){
							final JSONObject[] others = msgHandler.getBodyDataOthers(oData);
		                    
		                    if(DefaultChannelAdapterImpl.this.listener != null){
		                    	TaskSynchronizer.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
											DefaultChannelAdapterImpl.this.listener.onOtherUsers(others);
										}
									}
								}, 0);
		                    }
						} else {
							DefaultChannelAdapterImpl.this.processResErrorCode(code, desc, "");
						}
		            } catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_OTHERS MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
		            }
        		}
        	}
        	else if(command.equals("sdp")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_SDP[%s]", message);
		            try {
		            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.RECV_SDP;
		                final JSONObject sdp = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataSdp(oData);
						final String sdpType = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataString(oData, "type");
						final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getHeaderSenderData(oData, "id");
						
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	if(DefaultChannelAdapterImpl.this.listener != null){
		                		TaskSynchronizer.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
											DefaultChannelAdapterImpl.this.listener.onReceiveSdp(peerId, sdpType, sdp);
										}
									}
								}, 0);
		                	}
		                }
		            } catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_SDP MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
		            }
        		}
            }
        	else if(command.equals("candidate")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_CANDIDATE COMMAND_TYPE_REQ");
		            try {
		            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.RECV_CANDIDATE;
		                final JSONObject candidate = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataCandidate(oData);
						final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getHeaderSenderData(oData, "id");
						Logger.d(Logger.CF, LOG_TAG, "peerId[%s] candidate[%s]", peerId, candidate.toString());
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onReceiveCandidate(peerId, candidate);
									}
								}
							}, 0);
		                }
		            } catch (JSONException e) {
		            	Logger.e(Logger.CF, LOG_TAG, "JSONException COMMAND_CANDIDATE MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
		            	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
		            }
        		}
            }
        	else if(command.equals("close")){
        		if(commandType.equals("req")){
            		Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_CLOSE[%s]", message);
	            	try {
	            		DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_CLOSE;
	            		final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getHeaderReceiverData(oData, "id");
		                if (DefaultChannelAdapterImpl.this.userId.equals(peerId)) {
		                	try {
			            		final JSONObject cmdMsg = msgHandler.createOnResMessage("close");
			            		// The client is checked again at send time, because dispose() may
			            		// clear it within the 50 ms delay.
			            		TaskSynchronizer.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.websocket != null) {
											DefaultChannelAdapterImpl.this.websocket.send(cmdMsg.toString());
										}
									}
								}, 50);
			                } catch (JSONException e) {
			                	Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
			                }
		                    if (DefaultChannelAdapterImpl.this.listener != null) {
		                    	TaskSynchronizer.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (DefaultChannelAdapterImpl.this.listener != null) {
					                        DefaultChannelAdapterImpl.this.listener.onClose();
					                    }
									}
								}, 50);
		                    }
		                }
		                else {
		                    Logger.w(Logger.CF, LOG_TAG, "COMMAND_CLOSE Invalid userId[%s] targetId[%s]", DefaultChannelAdapterImpl.this.userId, peerId);
		                }
	            	} catch (JSONException e) {
	            		Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
	            		DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
	            	}
        		}
            }
        	else if(command.equals("on_close")){
        		if(commandType.equals("req")){
            		Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONCLOSE[%s]", message);
            		try {
            			DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_CLOSE;
	            		final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataString(oData, "targetId");
	            		Logger.d(Logger.CF, LOG_TAG, "targetId[%s]", peerId);
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onCloseOther(peerId);
									}
								}
							}, 10);
		                }
	            	} catch (JSONException e) {
	            		Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
	            		DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "");
	            	}
        		}
            }
        	else if(command.equals("on_userdefined")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONUSERDEFINED[%s]", message);
	            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.ON_USER_DEFINED;
	            	try {
	                	final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataString(oData, "targetId");
	                	final String userData = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataString(oData, "userData");
	            		
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onUserDefinedCommand(peerId, userData);
									}
								}
							}, 10);
		                }
	    	                
	    	            try {
	        				JSONObject cmdMsg = msgHandler.createOnResMessage("on_userdefined");
	        				DefaultChannelAdapterImpl.this.websocket.send(cmdMsg.toString());
			            } catch (JSONException e) {
			            }
					} catch (JSONException e) {
	                	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
	                	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "server");
					}
        		}
        	}
        	else if(command.equals("on_p2pclose")){
        		if(commandType.equals("req")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebSocketListener COMMAND_ONP2PCLOSE[%s]", message);
	            	DefaultChannelAdapterImpl.this.channelingStep = PlayRTCChannelingStatus.PEER_ON_CLOSE;
	            	try {
	                	final String peerId = DefaultChannelAdapterImpl.this.msgHandler.getBodyDataString(oData, "targetId");
	                	Logger.d(Logger.CF, LOG_TAG, "targetId[%s]", peerId);
		                if(DefaultChannelAdapterImpl.this.listener != null){
		                	TaskSynchronizer.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (DefaultChannelAdapterImpl.this.listener != null) {
										DefaultChannelAdapterImpl.this.listener.onPeerClose(peerId);
									}
								}
							}, 10);
		                }
	    	                
	    	            try {
	        				JSONObject cmdMsg = msgHandler.createOnResMessage("on_p2pclose");
	        				DefaultChannelAdapterImpl.this.websocket.send(cmdMsg.toString());
			            } catch (JSONException e) {
			            }
	            	} catch (JSONException e) {
	                	Logger.e(Logger.CF, LOG_TAG,"JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
	                	DefaultChannelAdapterImpl.this.notiError(PlayRTCChannelingCode.MESSAGE_SYNTAX, e.getLocalizedMessage(), "server");
	                }
        		}
        	}
        	else if(command.equals("health")){
	            	Logger.d(Logger.CF, LOG_TAG, "WebsocketClient onMessage COMMAND_HEALTHCHECK....");
	        }
        }
    };
    /**
     * Unlike the other events, errors are delivered synchronously on the calling thread. Each
     * report carries the current step, and the call does nothing when no listener is set.
     */
    private void notiError(PlayRTCChannelingCode code, String desc, String targetId){
    	if (DefaultChannelAdapterImpl.this.listener != null) {
    		DefaultChannelAdapterImpl.this.listener.onError(targetId, getStep(), code, desc);
        }
    }
    
    /**
     * Maps a server result code to a channeling code and a fixed description. For example,
     * CODE_TOKEN_EXPIRED becomes TOKEN_EXPIRED with "TOKEN_EXPIRED". A code matching none of these
     * leaves NONE and an empty description, and the server's own desc is only logged, never passed
     * to the listener.
     */
    private void processResErrorCode(String code, String desc, String peerId) {
    	PlayRTCChannelingCode errCode = PlayRTCChannelingCode.NONE;
    	String errDesc = "";
    	if (code.equals(DefaultChannelingMessage.CODE_MESSAGE_SYNTAX_ERROR)) { // 서버파라메터 오류.
			errCode = PlayRTCChannelingCode.MESSAGE_SYNTAX;
			errDesc = "MESSAGE_SYNTAX_ERROR";
		} else if (code.equals(DefaultChannelingMessage.CODE_PROJECTID_INVALID)) {  // ProjectID 오류.
			errCode = PlayRTCChannelingCode.PROJECTID_INVALID;
			errDesc = "PROJECTID_INVALID";
		} else if (code.equals(DefaultChannelingMessage.CODE_TOKEN_INVALID)) {  // Token오류.
			errCode = PlayRTCChannelingCode.TOKEN_INVALID;
			errDesc = "TOKEN_INVALID";
		} else if (code.equals(DefaultChannelingMessage.CODE_TOKEN_EXPIRED)) {  // Token 기한오류.
			errCode = PlayRTCChannelingCode.TOKEN_EXPIRED;
			errDesc = "TOKEN_EXPIRED";
		} else if (code.equals(DefaultChannelingMessage.CODE_CHANNELID_INVALID)) {  // 채널ID 오류.
			errCode = PlayRTCChannelingCode.CHANNELID_INVALID;
			errDesc = "CHANNELID_INVALID";
		} else if (code.equals(DefaultChannelingMessage.CODE_PEERID_INVALID)) {  // PeerID 오류.
			errCode = PlayRTCChannelingCode.PEERID_INVALID;
			errDesc = "PEERID_INVALID";
		} else if (code.equals(DefaultChannelingMessage.CODE_STATUS_INVALID)) {  // 상태 오류.
			errCode = PlayRTCChannelingCode.STATUS_INVALID;
			errDesc = "STATUS_INVALID";
		} else if (code.equals(DefaultChannelingMessage.CODE_UNKNOWN_URI)) {     // URI 오류.
			errCode = PlayRTCChannelingCode.UNKNOWN_URI;
			errDesc = "UNKNOWN_URI";
		} else if (code.equals(DefaultChannelingMessage.CODE_REGISTRATION_PEER_ALREADY)) {     // Peer 중복 등록.
			errCode = PlayRTCChannelingCode.REGISTRATION_PEER_ALREADY;
			errDesc = "REGISTRATION_PEER_ALREADY";
		}
    	// Both the raw server values and the mapped values are logged before the listener is
    	// notified.
    	Logger.d(Logger.CF, LOG_TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", peerId, code, desc);

	    Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", peerId, errCode, errDesc);
	    this.notiError(errCode, errDesc, peerId);
    }
}
