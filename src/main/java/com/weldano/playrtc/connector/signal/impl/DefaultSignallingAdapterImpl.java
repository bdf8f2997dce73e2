/*
 * Manages one WebSocket signalling connection per peer id. It turns SDP, candidate, connect and
 * end requests into JSON commands, and relays what the server sends back to a single
 * PlayRTCSignalingListener. Outgoing calls build a command with DefaultSignalingMessage and write
 * it through sendWebsocketData. Incoming text is parsed in the per-socket PlayRTCWebSocketListener
 * and posted as MsgObject messages to a static Handler, which then invokes the listener. The calls
 * share the token, user id and URL from setInitParam, the websockets map filled by open, and
 * signelingStep, which each call overwrites and which later error reports carry. connect and the
 * send methods only reach the server after open has stored a socket for that peer and the socket
 * reports connected.
 */
package com.weldano.playrtc.connector.signal.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingListener;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.network.WebSocketClientImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSignallingAdapterImpl extends AbSignalingAdapter {

	private static final String LOG_TAG = DefaultSignallingAdapterImpl.class.getSimpleName();

	/**
	 * What codes for the static handler; the EVENT_ codes become listener callbacks, and
	 * COMMAND_HANDLER_CLOSE disconnects a socket.
	 */
	private static final int EVENT_HANDLER_OPEN = 1;
	private static final int EVENT_HANDLER_CONNECT = 2;
	private static final int EVENT_HANDLER_ONCONNECT = 3;
	private static final int EVENT_HANDLER_SDP = 4;
	private static final int EVENT_HANDLER_CANDIDATE = 5;
	private static final int EVENT_HANDLER_CLOSE = 6;
	private static final int EVENT_HANDLER_ERROR = 99;
	private static final int COMMAND_HANDLER_CLOSE = 10;

	// signalling server 응답코드
	private static final String SUCCESS = "20001";
	/**
	 * Non-success server codes that getSignalingResCode translates; any other non-success code
	 * becomes REQUEST_INVALID.
	 */
	private static final String MESSAGE_SYNTAX_ERROR = "40001";
	private static final String TOKEN_INVALID = "40102";
	private static final String TOKEN_EXPIRED = "40103";
	private static final String UNKNOWN_COMMAND = "40107";

	/**
	 * Carries one callback's arguments and its target listener through a Message. data holds a
	 * JSONObject for SDP and candidate events, or the WebSocketClientImpl for
	 * COMMAND_HANDLER_CLOSE; data2 holds the SDP type.
	 */
	private class MsgObject {
		public PlayRTCSignalingListener listener = null;
		public Object data = null;
		public String data2 = null;

		public String peerId = "";
		public PlayRTCSignalingStatus step = PlayRTCSignalingStatus.NONE;
		public PlayRTCSignalingCode code = PlayRTCSignalingCode.NONE;
		public String desc = null;

	};

	/**
	 * Shared by every adapter instance, because each message carries its own listener. The
	 * no-argument Handler constructor binds it to the looper of the thread that first initializes
	 * this class, so listener callbacks run there rather than inside the WebSocket listener
	 * methods.
	 */
	private static Handler mProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			MsgObject obj = (MsgObject)msg.obj;
			PlayRTCSignalingListener listener = obj.listener;

			if (msg.what == EVENT_HANDLER_OPEN) {
				if (listener != null) {
					listener.onOpen(obj.peerId);
				}

			} else if (msg.what == EVENT_HANDLER_CONNECT) {
				if (listener != null) {
					listener.onConnect(obj.peerId);
				}

			} else if (msg.what == EVENT_HANDLER_ONCONNECT) {
				if (listener != null) {
					listener.onOtherConnect(obj.peerId);
				}

			} else if (msg.what == EVENT_HANDLER_SDP) {
				if (listener != null) {
					listener.onReceiveSdp(obj.peerId, obj.data2, (JSONObject)obj.data);
				}

			} else if (msg.what == EVENT_HANDLER_CANDIDATE) {
				if (listener != null) {
					listener.onReceiveCandidate(obj.peerId, (JSONObject)obj.data);
				}

			} else if (msg.what == EVENT_HANDLER_CLOSE) {
				if (listener != null) {
					listener.onClose(obj.peerId);
				}

			} else if (msg.what == EVENT_HANDLER_ERROR) {
				if (listener != null) {
					listener.onError(obj.peerId, obj.step, obj.code, obj.desc);
				}
			} else if (msg.what == COMMAND_HANDLER_CLOSE) {
				// By the time this runs, close has already removed this socket from the adapter's
				// map, so the message holds the reference used here.
				WebSocketClientImpl websocket = (WebSocketClientImpl)obj.data;
				websocket.unregisterListener();

				websocket.disconnect();
			}
		}
	};

	private String wsUrl = null;
	private DefaultSignalingMessage msgHandler = null;	// signaling message parser
	/**
	 * Keyed by peer id; open with an id already present replaces the earlier socket in the map
	 * without closing it.
	 */
	private HashMap<String, WebSocketClientImpl> websockets = null;

	private boolean networkConnected = true;

	public DefaultSignallingAdapterImpl() {
		this.msgHandler = new DefaultSignalingMessage();
		this.websockets = new HashMap<String, WebSocketClientImpl>();
	}

	@Override
	public void setInitParam(Hashtable<String, Object> params) {
		// Missing keys leave the fields null; a null wsUrl makes URI.create throw a
		// NullPointerException in open.
		this.token = (String)params.get("token");
		this.userId = (String)params.get("userId");
		this.wsUrl = (String)params.get("wsUrl");
	}

	@Override
	public void setListener(PlayRTCSignalingListener listener) {
		this.listener = listener;
	}

	@Override
	public PlayRTCSignalingAdapter.PlayRTCSignalingStatus getStep() {
		// Reflects the last method called, not a state confirmed by the server.
		return this.signelingStep;
	}

	@Override
	public JSONObject getAdapterData(String name) {
		// No adapter data is exposed for any name.
		return null;
	}

	@Override
	public void open(String peerId) {
		this.signelingStep = PlayRTCSignalingStatus.OPEN;

		Logger.d(Logger.CF, LOG_TAG, "open[%s] peerId[%s]...", this.wsUrl, peerId);

		// The listener remembers this peer id, so open and close events from this socket report
		// it.
		PlayRTCWebSocketListener wcListener = new PlayRTCWebSocketListener(peerId);
		WebSocketClientImpl websocket = new WebSocketClientImpl(URI.create(this.wsUrl), wcListener, null);

		// Stored before connect() so that connect and the send methods can find the socket by peer
		// id.
		this.websockets.put(peerId, websocket);

		websocket.connect();
	}

	@Override
	public void connect(String peerId) {
		this.signelingStep = PlayRTCSignalingStatus.CONNECT;

		// With no socket stored for the peer, nothing is sent and no error is raised, although the
		// step has already become CONNECT.
		WebSocketClientImpl websocket = this.getWebsocketClient(peerId);

		Logger.d(Logger.CF, LOG_TAG, "connect peerId[%s]...", peerId);
		if (websocket != null) {
			try {
				JSONObject cmdMsg = msgHandler.createConnectMessage(this.token, this.userId, peerId);
				Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg.toString());

				// The boolean result is ignored; a send failure is reported through notiError
				// inside sendWebsocketData.
				this.sendWebsocketData(peerId, cmdMsg);
			} catch (JSONException e) {
				Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
				notiError(peerId, this.signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
			}
		}
	}

	@Override
	public void sendSdp(String peerId, String sdpType, JSONObject sdp) {
		// Unlike connect, there is no map lookup here. A missing socket surfaces inside
		// sendWebsocketData as an exception and is reported as SOCKET_ERROR with step SEND_SDP.
		this.signelingStep = PlayRTCSignalingStatus.SEND_SDP;

		Logger.d(Logger.CF, LOG_TAG, "sendSdp peerId[%s] sdpType[%s] sdp[%s]...", peerId, sdpType, sdp.toString());

		try {
			// signalling message 생성

			JSONObject cmdMsg = this.msgHandler.createSDPMessage(this.token, this.userId, peerId, sdpType, sdp);
			Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg.toString());

			this.sendWebsocketData(peerId, cmdMsg);
		} catch (JSONException e) {
			Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
			notiError(peerId, this.signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
		}
	}

	@Override
	public void sendCandidate(String peerId, JSONObject candidate) {
		this.signelingStep = PlayRTCSignalingStatus.SEND_CANDIDATE;
		Logger.d(Logger.CF, LOG_TAG, "sendCandidate peerId[%s] candidate[%s]...", peerId, candidate.toString());
		try {
			// signalling message 생성
			JSONObject cmdMsg = this.msgHandler.createCandidateMessage(this.token, this.userId, peerId, candidate);

			Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg.toString());
			this.sendWebsocketData(peerId, cmdMsg);

		} catch (JSONException e) {
			Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
			notiError(peerId, this.signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
		}
	}

	@Override
	public void sendEnd(String peerId) {
		WebSocketClientImpl websocket = this.getWebsocketClient(peerId);

		Logger.d(Logger.CF, LOG_TAG, "sendEnd peerId[%s] PlayRTCWebsocketClient[%s]...", peerId, websocket);

		// Returns before the step changes, so for an unknown peer getStep still reports the
		// previous step.
		if (websocket == null) {
			return;
		}

		this.signelingStep = PlayRTCSignalingStatus.SEND_END;
		try {
			// signalling message 생성
			JSONObject cmdMsg = this.msgHandler.createEndMessage(this.token, this.userId, peerId);
			Logger.d(Logger.CF, LOG_TAG, "websocket.send[%s]", cmdMsg.toString());
			this.sendWebsocketData(peerId, cmdMsg);
		} catch (JSONException e) {
			Logger.e(Logger.CF, LOG_TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
			notiError(peerId, this.signelingStep, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
		}
	}

	@Override
	public void close(String peerId) {
		this.signelingStep = PlayRTCSignalingStatus.CLOSE;

		// Removing first means any later send for this peer finds no socket, even before the
		// deferred disconnect runs.
		WebSocketClientImpl websocket = this.websockets.remove(peerId);

		Logger.d(Logger.CF, LOG_TAG, "close peerId[%s] PlayRTCWebsocketClient[%s]...", peerId, websocket);

		if (websocket != null) {
			Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::COMMAND_HANDLER_CLOSE");

			Message msg = mProcessHandler.obtainMessage(COMMAND_HANDLER_CLOSE);
			MsgObject obj = new MsgObject();
			obj.listener = this.listener;
			obj.data = websocket;

			msg.obj = obj;
			// The actual unregister and disconnect are deferred 300 ms and run on the handler's
			// thread, not inside close.
			mProcessHandler.sendMessageDelayed(msg, 300);
		}
	}

	@Override
	public void onConnectivityChange(ConnectivityType type, boolean available, boolean connected) {
	}

	@Override
	public void dispose() {
		String peerId = null;

		// Keys are copied into a list first because close removes entries from this map, and
		// removing while iterating keySet would throw ConcurrentModificationException.
		Iterator<String> it = this.websockets.keySet().iterator();
		int peerCnt = 0;
		ArrayList<String> peerIds = new ArrayList<String>();

		while (it.hasNext()) {
			peerId = it.next();
			peerIds.add(peerId);
			peerCnt++;
		}

		for (int i=0; i<peerCnt; i++ ) {
			peerId = peerIds.get(i);
			this.close(peerId);
			try {
				// Blocks the calling thread for 200 ms per peer, so disposing of three peers takes
				// about 600 ms plus the close calls.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		this.websockets.clear();
		// After this, every other method that touches websockets throws a NullPointerException, so
		// dispose has to be the last call.
		this.websockets = null;
	}


	/**
	 * One instance per socket. Its peerId starts as the id given to open and is overwritten by the
	 * sender id of each incoming SDP or candidate request, so later close and error events report
	 * that sender id.
	 */
	private class PlayRTCWebSocketListener implements WebSocketClientImpl.WebSocketListener {

		private String peerId = null;

		public PlayRTCWebSocketListener(String peerId) {
			this.peerId = peerId;
		}

		@Override
		public void onConnect() {
			Logger.d(Logger.CF, LOG_TAG, "onConnect...");

			if (DefaultSignallingAdapterImpl.this.listener != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_OPEN");

				// Posted without delay, unlike the other events, which wait 100 ms or more.
				Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_OPEN);
				MsgObject obj = new MsgObject();
				obj.listener = DefaultSignallingAdapterImpl.this.listener;
				obj.peerId = peerId;

				msg.obj = obj;
				mProcessHandler.sendMessage(msg);
			}
		}

		@Override
		public void onMessage(String message) {
			Logger.d(Logger.CF, LOG_TAG, "PlayRTCWebsocketClient onMessage[%s]", message);

			JSONObject oData = null;
			String command = null;
			String commandType = null;

			try {
				// recv message parsing
				oData = DefaultSignallingAdapterImpl.this.msgHandler.getObjectFromString(message);
				command = DefaultSignallingAdapterImpl.this.msgHandler.getHeaderData(oData, "command");
				commandType = DefaultSignallingAdapterImpl.this.msgHandler.getHeaderData(oData, "commandType");
			} catch (JSONException e) {
				Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());

				DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.NONE, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
				return;
			}

			// The peer id reported here is the body's targetId, not this socket's id. If targetId
			// is absent the exception is ignored and onConnect receives null.
			if (command.equals("connect") && commandType.equals("res")) {
				Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_CONNECT" + " " + "COMMAND_TYPE_RES");
				// connect success
				if (DefaultSignallingAdapterImpl.this.listener != null) {
					String targetId = null;

					try {
						targetId = DefaultSignallingAdapterImpl.this.msgHandler.getBodyDataString(oData, "targetId");
					} catch (JSONException ignore) { }

					Logger.d(Logger.CF, LOG_TAG, "targetId[%s]", targetId);
					Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_CONNECT");

					Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_CONNECT);
					MsgObject obj = new MsgObject();
					obj.listener = DefaultSignallingAdapterImpl.this.listener;
					obj.peerId = targetId;

					msg.obj = obj;
					// The 100 ms delay puts this event on the same time footing as the SDP and
					// candidate events.
					mProcessHandler.sendMessageDelayed(msg, 100);
				}
			} else if (command.equals("on_connect") && commandType.equals("req")) {
				Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_ONCONNECT" + " " + "COMMAND_TYPE_REQ");
				if (DefaultSignallingAdapterImpl.this.listener != null) {
					String targetId = null;

					try {
						targetId = DefaultSignallingAdapterImpl.this.msgHandler.getBodyDataString(oData, "targetId");
					} catch (JSONException e) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.ON_CONNECT, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}

					Logger.d(Logger.CF, LOG_TAG, "targetId[%s]", targetId);
					Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_ONCONNECT");

					Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_ONCONNECT);
					MsgObject obj = new MsgObject();
					obj.listener = DefaultSignallingAdapterImpl.this.listener;
					obj.peerId = targetId;

					msg.obj = obj;
					mProcessHandler.sendMessageDelayed(msg, 100);
				}
			}

			// This is a separate if, but command can equal only one string, so at most one branch
			// acts on a message.
			if (command.equals("sdp")) {
				if (commandType.equals("req")) {
					Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_ONCONNECT" + " " + "COMMAND_TYPE_REQ");

					try {
						String sdpType;
						JSONObject sdp;

						sdp = DefaultSignallingAdapterImpl.this.msgHandler.getBodyDataSdp(oData);
						sdpType = DefaultSignallingAdapterImpl.this.msgHandler.getBodyDataString(oData, "type");
						// The sender id replaces this listener's peerId before parsing continues.
						// If a later step throws, the error is still reported under the new id.
						this.peerId = DefaultSignallingAdapterImpl.this.msgHandler.getHeaderSenderData(oData, "id");

						Logger.d(Logger.CF, LOG_TAG, "peerId[%s] sdpType[%s] sdp[%s]", this.peerId, sdpType, sdp.toString());

						// split the received SDP into the SDP itself and its embedded candidates
						ReceiveSdp recvParser = new ReceiveSdp(this.peerId, sdpType, sdp);
						sdp = recvParser.getSdp();
						ArrayList<JSONObject> candiList = recvParser.getCandidateList();

						// callback
						if (DefaultSignallingAdapterImpl.this.listener != null) {
							Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_SDP");
							Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_SDP);
							MsgObject obj = new MsgObject();
							obj.listener = DefaultSignallingAdapterImpl.this.listener;
							obj.peerId = this.peerId;
							obj.data = sdp;
							obj.data2 = sdpType;

							msg.obj = obj;
							// The SDP is queued at 100 ms and its candidates at 300 ms, so the
							// listener gets the SDP first. For two embedded candidates the order
							// is SDP at +100, then both candidates at +300 in list order.
							mProcessHandler.sendMessageDelayed(msg, 100);
						}

						if (DefaultSignallingAdapterImpl.this.listener != null) {
							int cnt = candiList.size();

							for (int i = 0; i < cnt; i++) {
								JSONObject candidate = candiList.get(i);

								Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_CANDIDATE);
								MsgObject obj = new MsgObject();
								obj.listener = DefaultSignallingAdapterImpl.this.listener;
								obj.peerId = this.peerId;
								obj.data = candidate;

								msg.obj = obj;
								mProcessHandler.sendMessageDelayed(msg, 300);
							}
						}
					} catch (JSONException e) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.RECV_SDP, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}
				} else {
					Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_SDP" + " " + "COMMAND_TYPE_RES");

					// cmd sdp response
					String bodyCode = null;
					String bodyDesc = null;

					try {
						bodyCode = DefaultSignallingAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "code");
						bodyDesc = DefaultSignallingAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "desc");

						// Only a non-success code is reported. The description passed on is the
						// mapped code's name, not the server's desc: "40103" arrives as
						// TOKEN_EXPIRED with desc "TOKEN_EXPIRED".
						if (bodyCode.equals(SUCCESS) == false) {
							PlayRTCSignalingCode code = getSignalingResCode(bodyCode);

							Logger.d(Logger.CF, LOG_TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", this.peerId, bodyCode, bodyDesc);
							Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", this.peerId, code, bodyDesc);
							// The step is fixed to SEND_SDP whatever the adapter's current step
							// is.
							DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.SEND_SDP, code, "" + code);
						}
					} catch (JSONException e) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.SEND_SDP, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}
				}
			} else if (command.equals("candidate")) {
				if (commandType.equals("req")) {
					Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_CANDIDATE" + " " + "COMMAND_TYPE_REQ");

					try {
						// A candidate request is forwarded as one event, and its sender id becomes
						// this listener's peerId.
						JSONObject candidate = DefaultSignallingAdapterImpl.this.msgHandler.getBodyDataCandidate(oData);
						this.peerId = DefaultSignallingAdapterImpl.this.msgHandler.getHeaderSenderData(oData, "id");

						Logger.d(Logger.CF, LOG_TAG, "peerId[%s] candidate[%s]", this.peerId, candidate.toString());

						if (DefaultSignallingAdapterImpl.this.listener != null) {
							Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_CANDIDATE");

							Message msg = mProcessHandler
									.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_CANDIDATE);
							MsgObject obj = new MsgObject();
							obj.listener = DefaultSignallingAdapterImpl.this.listener;
							obj.peerId = this.peerId;
							obj.data = candidate;

							msg.obj = obj;
							mProcessHandler.sendMessageDelayed(msg, 100);
						}
					} catch (JSONException e) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.RECV_CANDIDATE, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}
				} else {
					Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener " + "COMMAND_CANDIDATE" + " " + "COMMAND_TYPE_RES");

					// cmd candidate response
					String bodyCode = null;
					String bodyDesc = null;

					try {
						bodyCode = DefaultSignallingAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "code");
						bodyDesc = DefaultSignallingAdapterImpl.this.msgHandler.getBodyHeaderData(oData, "desc");

						if (bodyCode.equals(SUCCESS) == false) {
							PlayRTCSignalingCode code = getSignalingResCode(bodyCode);

							Logger.d(Logger.CF, LOG_TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", this.peerId, bodyCode, bodyDesc);
							Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", this.peerId, code, bodyDesc);
							// Reported with step SEND_CANDIDATE and desc set to the mapped code
							// name, as in the SDP branch.
							DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.SEND_CANDIDATE, code, "" + code);
						}
					} catch (JSONException e) {
						Logger.e(Logger.CF, LOG_TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
						DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.SEND_CANDIDATE, PlayRTCSignalingCode.MESSAGE_SYNTAX, "MESSAGE_SYNTAX_ERROR");
						return;
					}
				}
			}
		}

		@Override
		public void onMessage(byte[] data) {
		}

		@Override
		public void onDisconnect(int code, String reason) {
			Logger.d(Logger.CF, LOG_TAG, "WebsocketClient.Listener onDisconnect code[%d] reason[%s]", code, reason);
			if (DefaultSignallingAdapterImpl.this.listener != null) {
				Logger.d(Logger.CF, LOG_TAG, "sendMessageDelayed::EVENT_HANDLER_CLOSE");

				Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_CLOSE);
				MsgObject obj = new MsgObject();
				obj.listener = DefaultSignallingAdapterImpl.this.listener;
				// Uses the current peerId, which may already be a sender id taken from an earlier
				// SDP or candidate request.
				obj.peerId = this.peerId;

				msg.obj = obj;
				mProcessHandler.sendMessageDelayed(msg, 100);
			}
		}

		@Override
		public void onError(int code, String error) {
			// The socket's own code and error text are not forwarded; each socket error reaches
			// the listener as SOCKET_ERROR with step NONE.
			DefaultSignallingAdapterImpl.this.notiError(this.peerId, PlayRTCSignalingStatus.NONE, PlayRTCSignalingCode.SOCKET_ERROR, "SOCKET_ERROR");
		}
	};

	private WebSocketClientImpl getWebsocketClient(String peerId) {
		// Returns null for a peer that was never opened or has already been closed.
		WebSocketClientImpl websocket = this.websockets.get(peerId);
		return websocket;
	}

	/**
	 * Returns true only when the socket reported connected and send returned without throwing. A
	 * disconnected socket and any exception, including one from a missing socket, are both
	 * reported as SOCKET_ERROR with the current step.
	 */
	private boolean sendWebsocketData(String peerId, JSONObject cmdMsg) {
		try {
			// 네트웍 상태 확인
			WebSocketClientImpl websocket = this.getWebsocketClient(peerId);

			if (websocket.isConnected()) {
				websocket.send(cmdMsg.toString());
				return true;
			} else {
				Logger.e(Logger.CF, LOG_TAG, "websocket.send SOCKET_ERROR");
				this.notiError(peerId, this.signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "SOCKET_ERROR");
				return false;
			}
		} catch (Exception e) {
			Logger.e(Logger.CF, LOG_TAG, "websocket.send SOCKET_ERROR " + e.getLocalizedMessage());
			this.notiError(peerId, this.signelingStep, PlayRTCSignalingCode.SOCKET_ERROR, "SOCKET_ERROR");
		}

		return false;
	}

	/**
	 * Maps a server result code to a listener code. Unlisted codes such as "50000" fall back to
	 * REQUEST_INVALID, the same value UNKNOWN_COMMAND maps to.
	 */
	private PlayRTCSignalingCode getSignalingResCode(String reqCode) {
		PlayRTCSignalingCode resCode = PlayRTCSignalingCode.REQUEST_INVALID;

		if (reqCode.equals(MESSAGE_SYNTAX_ERROR)) {
			resCode = PlayRTCSignalingCode.MESSAGE_SYNTAX;
		} else if (reqCode.equals(TOKEN_INVALID)) {
			resCode = PlayRTCSignalingCode.TOKEN_INVALID;
		} else if (reqCode.equals(TOKEN_EXPIRED)) {
			resCode = PlayRTCSignalingCode.TOKEN_EXPIRED;
		} else if (reqCode.equals(UNKNOWN_COMMAND)) {
			resCode = PlayRTCSignalingCode.REQUEST_INVALID;
		}

		return resCode;
	}

	/**
	 * The error event carries the step passed by the caller, such as RECV_SDP or NONE.
	 */
	private void notiError(String peerId, PlayRTCSignalingStatus status, PlayRTCSignalingCode code, String desc) {
		// @@ error notification
		Log.e(LOG_TAG, "[" + peerId + "] code[" + code + "] [" + desc + "]");

		// The Logcat line above is written even when no listener is set; the error event itself is
		// queued only when one exists.
		if (this.listener != null) {
			Message msg = mProcessHandler.obtainMessage(DefaultSignallingAdapterImpl.EVENT_HANDLER_ERROR);
			MsgObject obj = new MsgObject();
			obj.listener = DefaultSignallingAdapterImpl.this.listener;
			obj.peerId = peerId;
			obj.step = status;
			obj.code = code;
			obj.desc = desc;

			msg.obj = obj;
			// Queued 100 ms ahead like most events, so it is ordered among them by delivery time
			// rather than jumping ahead of them.
			mProcessHandler.sendMessageDelayed(msg, 100);
		}
	}
}
