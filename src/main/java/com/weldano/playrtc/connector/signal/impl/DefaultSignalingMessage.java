/*
 * Builds and reads the JSON envelope of the default signaling protocol. Every outgoing message has
 * a header with command, commandType and token plus sender and receiver objects of type and id.
 * Its body holds either a data object or, for responses, a header of code and desc. Readers walk
 * the same paths and throw JSONException when a key is absent. SDP and candidate objects travel as
 * JSON text inside the data object, so they are serialized on build and parsed again on read.
 */
package com.weldano.playrtc.connector.signal.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSignalingMessage {

	public static final String	COMMAND_CONNECT		= "connect";
	public static final String	COMMAND_ONCONNECT	= "on_connect";
	public static final String	COMMAND_SDP			= "sdp";
	public static final String	COMMAND_CANDIDATE	= "candidate";
	public static final String	COMMAND_END			= "end";

	public static final String	COMMAND_TYPE_REQ	= "req";
	public static final String	COMMAND_TYPE_RES	= "res";

	public static final String	DATA_NONE			= "none";

	public static final String	USER_TYPE_PEER		= "peer";
	public static final String	USER_TYPE_SERVER	= "server";

	/**
	 * Result codes for the body header of response messages, as written by createResMessage.
	 */
	public static final String	CODE_SUCCESS			= "20001";
	public static final String	CODE_MESSAGE_SYNTAX_ERROR	= "40001";
	public static final String	CODE_PROJECTID_INVALID		= "40101";
	public static final String	CODE_TOKEN_INVALID			= "40102";
	public static final String	CODE_TOKEN_EXPIRED			= "40103";
	public static final String	CODE_UNKNOWN_COMMAND		= "40107";

	
	public JSONObject getObjectFromString(String data) throws JSONException {

		JSONObject oData = new JSONObject(data);

		return oData;
	}

	
	/**
	 * Reads a top-level header field such as command, commandType or token; getHeaderData(msg,
	 * "command") on a message from createConnectMessage returns "connect".
	 */
	public String getHeaderData(JSONObject data, String name) throws JSONException {
		JSONObject header = getDataHeader(data);
		String value = header.getString(name);
		
		return value;
	}

	
	/**
	 * Reads a field of header.sender; "id" gives the userId the message was built with, and "type"
	 * gives "peer" for every message built here.
	 */
	public String getHeaderSenderData(JSONObject data, String name) throws JSONException {
		JSONObject header = getDataHeader(data);
		JSONObject sender = header.getJSONObject("sender");
		String value = sender.getString(name);
		
		return value;
	}

	
	public String getHeaderReceiverData(JSONObject data, String name) throws JSONException {
		JSONObject header = getDataHeader(data);
		JSONObject receiver = header.getJSONObject("receiver");
		String value = receiver.getString(name);
		
		return value;
	}
	
	
	/**
	 * Reads body.header, which of the messages built here only createResMessage adds, so on a
	 * request message the missing key makes getJSONObject throw.
	 */
	public String getBodyHeaderData(JSONObject data, String name) throws JSONException {
		JSONObject body = getDataBody(data);
		JSONObject bodyHeader = body.getJSONObject("header");
		String value = bodyHeader.getString(name);
		
		return value;
	}

	
	public String getBodyDataString(JSONObject data, String name) throws JSONException {
		JSONObject body = getDataBody(data);
		JSONObject bodyData = body.getJSONObject("data");
		String value = bodyData.getString(name);
		
		return value;
	}
	
	
	/**
	 * The SDP is stored as a string in body.data.sdp, so it is parsed back into a JSONObject; text
	 * that is not valid JSON throws JSONException.
	 */
	public JSONObject getBodyDataSdp(JSONObject data) throws JSONException {
		JSONObject body = getDataBody(data);
		JSONObject bodyData = body.getJSONObject("data");
		String strSDP = bodyData.getString("sdp");
		JSONObject sdp = new JSONObject(strSDP);
		
		return sdp;
	}
	
	
	/**
	 * Same two-step read as getBodyDataSdp, for the candidate text in body.data.candidate.
	 */
	public JSONObject getBodyDataCandidate(JSONObject data) throws JSONException {
		JSONObject body = getDataBody(data);
		JSONObject bodyData = body.getJSONObject("data");
		String strCandidate = bodyData.getString("candidate");
		JSONObject candidate = new JSONObject(strCandidate);
		
		return candidate;
	}
	

	/**
	 * A connect request is addressed to the server, not to a peer: the receiver is of type server
	 * with id "none", and the wanted peer travels as body.data.targetId.
	 */
	public JSONObject createConnectMessage(String token, String userId, String peerId) throws JSONException {
		JSONObject data = new JSONObject();

		JSONObject header = createHeaderCommon(COMMAND_CONNECT, COMMAND_TYPE_REQ, token);

		JSONObject sender = createHeaderSender(USER_TYPE_PEER, userId);
		header.put("sender", sender);

		JSONObject receiver = createHeaderReceiver(USER_TYPE_SERVER, DATA_NONE);
		header.put("receiver", receiver);

		JSONObject body = new JSONObject();

		JSONObject bodyData = new JSONObject();
		bodyData.put("targetId", peerId);
		body.put("data", bodyData);

		data.put("header", header);
		data.put("body", body);

		return data;
	}

	
	/**
	 * Addressed directly to the peer; the SDP object is flattened with toString, so getBodyDataSdp
	 * must parse it back, and sdpType travels beside it as body.data.type.
	 */
	public JSONObject createSDPMessage(String token, String userId, String peerId, String sdpType, JSONObject sdp)
			throws JSONException {
		JSONObject data = new JSONObject();

		JSONObject header = createHeaderCommon(COMMAND_SDP, COMMAND_TYPE_REQ, token);
		JSONObject sender = createHeaderSender(USER_TYPE_PEER, userId);
		header.put("sender", sender);

		JSONObject receiver = createHeaderReceiver(USER_TYPE_PEER, peerId);
		header.put("receiver", receiver);

		JSONObject body = new JSONObject();

		JSONObject bodyData = new JSONObject();
		bodyData.put("type", sdpType);
		bodyData.put("sdp", sdp.toString());

		body.put("data", bodyData);

		data.put("header", header);
		data.put("body", body);

		return data;
	}

	
	/**
	 * Response to the given command: commandType is res, the receiver is a peer with id "none",
	 * and the body has no data object, only a header carrying code and desc.
	 */
	public JSONObject createResMessage(String token, String userId, String command, String code, String desc)
			throws JSONException {
		JSONObject data = new JSONObject();

		JSONObject header = createHeaderCommon(command, COMMAND_TYPE_RES, token);

		JSONObject sender = createHeaderSender(USER_TYPE_PEER, userId);
		header.put("sender", sender);

		JSONObject receiver = createHeaderReceiver(USER_TYPE_PEER, DATA_NONE);
		header.put("receiver", receiver);

		JSONObject body = new JSONObject();
		JSONObject bodyHeader = new JSONObject();

		bodyHeader.put("code", code);
		bodyHeader.put("desc", desc);

		body.put("header", bodyHeader);

		data.put("header", header);
		data.put("body", body);

		return data;
	}

	
	/**
	 * The candidate is carried as its JSON text in body.data.candidate and read back by
	 * getBodyDataCandidate.
	 */
	public JSONObject createCandidateMessage(String token, String userId, String peerId, JSONObject candidate)
			throws JSONException {
		JSONObject data = new JSONObject();

		JSONObject header = createHeaderCommon(COMMAND_CANDIDATE, COMMAND_TYPE_REQ, token);

		JSONObject sender = createHeaderSender(USER_TYPE_PEER, userId);
		header.put("sender", sender);

		JSONObject receiver = createHeaderReceiver(USER_TYPE_PEER, peerId);
		header.put("receiver", receiver);

		JSONObject body = new JSONObject();

		JSONObject bodyData = new JSONObject();
		bodyData.put("candidate", candidate.toString());

		body.put("data", bodyData);

		data.put("header", header);
		data.put("body", body);

		return data;
	}

	
	/**
	 * An end request to the server carries an empty body, so getBodyDataString and the other body
	 * readers throw on it.
	 */
	public JSONObject createEndMessage(String token, String userId, String peerId) throws JSONException {
		JSONObject data = new JSONObject();

		JSONObject header = createHeaderCommon(COMMAND_END, COMMAND_TYPE_REQ, token);

		JSONObject sender = createHeaderSender(USER_TYPE_PEER, userId);
		header.put("sender", sender);

		JSONObject receiver = createHeaderReceiver(USER_TYPE_SERVER, DATA_NONE);
		header.put("receiver", receiver);

		JSONObject body = new JSONObject();

		data.put("header", header);
		data.put("body", body);

		return data;
	}

	
	private JSONObject getDataHeader(JSONObject data) throws JSONException {
		JSONObject header = data.getJSONObject("header");

		return header;
	}
	
	
	private JSONObject getDataBody(JSONObject data) throws JSONException {
		JSONObject body = data.getJSONObject("body");

		return body;
	}

	
	/**
	 * Shared first part of every header; callers add sender and receiver afterwards.
	 */
	private JSONObject createHeaderCommon(String command, String commandType, String token) throws JSONException {
		JSONObject header = new JSONObject();
		header.put("command", command);
		header.put("commandType", commandType);
		header.put("token", token);

		return header;
	}

	
	private JSONObject createHeaderSender(String type, String id) throws JSONException {
		JSONObject sender = new JSONObject();
		sender.put("type", type);
		sender.put("id", id);

		return sender;
	}

	
	private JSONObject createHeaderReceiver(String type, String id) throws JSONException {
		JSONObject receiver = new JSONObject();
		receiver.put("type", type);
		receiver.put("id", id);

		return receiver;
	}
}
