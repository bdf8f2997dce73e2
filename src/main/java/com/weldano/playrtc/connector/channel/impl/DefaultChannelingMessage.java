/*
 * Builds the JSON messages this client sends to the channeling server and reads fields out of the
 * ones it receives. Every outgoing message has a "header" and a "body". The header holds the
 * command, commandType, token, expireTime and broadcast, plus a "sender" and a "receiver" object.
 * The body holds an optional "header" with code and desc, and a "data" object. The four setters
 * store channel id, token, user id and uid, and the create methods copy these into each new
 * message, so the setters must run first. org.json drops a key whose value is put as null, so a
 * field that is still unset is simply missing from the output. The read methods all go through
 * getDataHeader/getDataBody and throw JSONException when a required key is absent.
 */
package com.weldano.playrtc.connector.channel.impl;

import com.weldano.playrtc.SDKEnvInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultChannelingMessage {

    /**
     * These values are written into header.command. The on_ forms are used for replies:
     * createResReadyMessage sends on_ready, and createOnResMessage sends whatever command name it
     * is given.
     */
    public static final String COMMAND_CONNECT = "connect";
    public static final String COMMAND_ONCONNECT = "on_connect";
    public static final String COMMAND_RECONNECT = "reconnect";
    public static final String COMMAND_ONRECONNECT = "on_reconnect";
    public static final String COMMAND_RUREADY = "ready";
    public static final String COMMAND_ONRUREADY = "on_ready";
    public static final String COMMAND_OTHERS = "others";
    public static final String COMMAND_CLOSE = "close";
    public static final String COMMAND_ONCLOSE = "on_close";
    public static final String COMMAND_USERDEFINED = "userdefined";
    public static final String COMMAND_ONUSERDEFINED = "on_userdefined";
    public static final String COMMAND_HEALTHCHECK = "health";
    public static final String COMMAND_SDP = "sdp";
    public static final String COMMAND_CANDIDATE = "candidate";
    public static final String COMMAND_P2PCLOSE = "p2pclose";
    public static final String COMMAND_ONP2PCLOSE = "on_p2pclose";
    public static final String COMMAND_PEER_CLOSE = "peer_close";
    public static final String COMMAND_CHANNEL_CLOSE = "channel_close";

    /**
     * Written into header.commandType. Requests built here use "req", and the two response
     * builders use "res".
     */
    public static final String COMMAND_TYPE_REQ = "req";
    public static final String COMMAND_TYPE_RES = "res";
    public static final String COMMAND_TYPE_SURE = "sure";

    /**
     * "yes"/"no" encode the accept flag in createResReadyMessage. "no" is also the broadcast value
     * for p2pclose, userdefined and health; every other builder passes "none".
     */
    public static final String VALUE_YES = "yes";
    public static final String VALUE_NO = "no";
    public static final String VALUE_NONE = "none";
    public static final String VALUE_EMPTY = "";
    /**
     * Typed nulls passed to the header helpers. ENV_NULL makes createHeaderSender leave out "env",
     * and VALUE_NULLS makes the sender/receiver helpers leave out "targets".
     */
    public static final String VALUE_NULL = null;
    public static final String[] VALUE_NULLS = null;
    public static final JSONObject JSON_NULL = null;
    public static final SDKEnvInfo ENV_NULL = null;
    public static final String VALUE_SUCCESS = "SUCCESS";

    public static final String USER_TYPE_PEER = "peer";
    public static final String USER_TYPE_SERVER = "server";
    public static final String USER_TYPE_NONE = "none";

    // PlayRTC Channeling Server 모듈간 공용
    public static final String CODE_SUCCESS = "20001"; //정상 응답
    /**
     * CODE_SUCCESS goes into the body header of a ready response, and 20002 into the body header
     * of createOnResMessage replies. The 4xxxx/9xxxx strings list result codes the server may
     * return; nothing in this class reads them.
     */
    public static final String CODE_CHANNELING_MESSAGE_ACCEPTED = "20002"; //정상 응답
    public static final String CODE_MESSAGE_SYNTAX_ERROR = "40001"; //비규격 메시지
    public static final String CODE_PROJECTID_INVALID = "40101"; //유효하지 않은 projectId
    public static final String CODE_TOKEN_INVALID = "40102"; //유효하지 않은 AppToken
    public static final String CODE_TOKEN_EXPIRED = "40103"; //만료된 AppToken
    public static final String CODE_CHANNELID_INVALID = "40104"; //유효하지 않은 channelId
    public static final String CODE_PEERID_INVALID = "40105"; //유효하지 않은 peerId
    public static final String CODE_STATUS_INVALID = "40106"; //유효하지 않은 status 값
    public static final String CODE_UNKNOWN_URI = "40401"; //존재하지 않는 uri
    public static final String CODE_REGISTRATION_PEER_ALREADY = "90012"; //이미 등록된 Peer

    /**
     * Per-connection state shared by all create methods except createSDPMessage and
     * createCandidateMessage, which take token and user id as arguments instead. userUid is sent
     * only by connect. userId is the sender id for every later request.
     */
    private String channelId = null;
    private String token = null;
    private String userId = null;
    private String userUid = null;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    /*
     *  메시지 분석
     */
    public JSONObject getObjectFromString(String data) throws JSONException {
        // Throws JSONException when the text is not a valid JSON object, so callers must handle
        // malformed frames before any getter runs.
        JSONObject oData = new JSONObject(data);
        return oData;
    }

    /**
     * Reads a top-level header field such as "command" or "commandType". It throws if "header" or
     * the named key is missing rather than returning null.
     */
    public String getHeaderData(JSONObject data, String str_name) throws JSONException {
        JSONObject header = getDataHeader(data);
        String value = header.getString(str_name);
        return value;
    }

    /**
     * Goes header → sender → name, for example the id of the peer that sent an sdp or candidate
     * message.
     */
    public String getHeaderSenderData(JSONObject data, String str_name) throws JSONException {
        JSONObject header = getDataHeader(data);
        JSONObject sender = header.getJSONObject("sender");
        String value = sender.getString(str_name);
        return value;
    }

    /**
     * An "env" object exists only when the sender was built with an SDKEnvInfo, as in connect and
     * reconnect in this class. For messages without one this throws JSONException.
     */
    public String getHeaderSenderEnvData(JSONObject data, String str_name) throws JSONException {
        JSONObject header = getDataHeader(data);
        JSONObject sender = header.getJSONObject("sender");
        JSONObject env = sender.getJSONObject("env");
        String value = env.getString(str_name);
        return value;
    }

    /**
     * Same as the sender lookup, but on header.receiver.
     */
    public String getHeaderReceiverData(JSONObject data, String str_name) throws JSONException {
        JSONObject header = getDataHeader(data);
        JSONObject receiver = header.getJSONObject("receiver");
        String value = receiver.getString(str_name);
        return value;
    }

    /**
     * Reads the body header that responses carry, for example "code" gives "20001" on a ready
     * response built here.
     */
    public String getBodyHeaderData(JSONObject data, String str_name) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyHeader = body.getJSONObject("header");
        String value = bodyHeader.getString(str_name);
        return value;
    }

    /**
     * Throws JSONException when body.data or the key is missing, unlike
     * getBodyDataObject/getBodyDataArray, which return null for an absent key.
     */
    public String getBodyDataString(JSONObject data, String str_name) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyData = body.getJSONObject("data");
        String value = bodyData.getString(str_name);
        return value;
    }

    /**
     * Returns the peer only when "others" holds exactly one element. An array of 0 or 2 entries, a
     * missing key, or a JSON null all give null, so callers must null-check.
     */
    public JSONObject getBodyDataOther(JSONObject data) throws JSONException {
        JSONObject peer = null;
        JSONObject body = getDataBody(data);
        if (body != null && body.has("data") == true) {
            JSONObject bodyData = body.getJSONObject("data");
            if (bodyData.has("others") == false || bodyData.isNull("others") == true) return peer;

            JSONArray jArray = bodyData.getJSONArray("others");
            int count = jArray.length();
            if (count != 1) return peer;
            peer = jArray.getJSONObject(0);
        }
        return peer;
    }

    /**
     * Copies "others" into a Java array in server order. An empty JSON array gives a zero-length
     * array, while a missing or null key gives null. An element that is not an object throws.
     */
    public JSONObject[] getBodyDataOthers(JSONObject data) throws JSONException {
        JSONObject[] peers = null;
        JSONObject body = getDataBody(data);
        if (body != null && body.has("data") == true) {
            JSONObject bodyData = body.getJSONObject("data");
            if (bodyData.has("others") == false || bodyData.isNull("others") == true) return peers;

            JSONArray jArray = bodyData.getJSONArray("others");
            int count = jArray.length();
            peers = new JSONObject[count];
            for (int i = 0; i < count; i++) {
                JSONObject peer = jArray.getJSONObject(i);
                peers[i] = peer;
            }
        }
        return peers;
    }

    /**
     * Returns body.data.envConstraints, or null when it is missing or JSON null. It still throws
     * if "body" itself is absent.
     */
    public JSONObject getConstraints(JSONObject data) throws JSONException {
        JSONObject result = null;
        JSONObject body = getDataBody(data);
        if (body != null && body.has("data") == true) {
            JSONObject bodyData = body.getJSONObject("data");
            if (bodyData.has("envConstraints") == false || bodyData.isNull("envConstraints") == true) return result;
            result = bodyData.getJSONObject("envConstraints");
        }
        return result;
    }

    /**
     * The sdp arrives as a string holding JSON, matching createSDPMessage, which stores
     * sdp.toString(). Parsing it again gives back an object, and a non-JSON string throws
     * JSONException.
     */
    public JSONObject getBodyDataSdp(JSONObject data) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyData = body.getJSONObject("data");
        String strSDP = bodyData.getString("sdp");
        JSONObject sdp = new JSONObject(strSDP);
        return sdp;
    }

    /**
     * Mirrors createCandidateMessage: "candidate" is a JSON text that is parsed back into an
     * object here.
     */
    public JSONObject getBodyDataCandidate(JSONObject data) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyData = body.getJSONObject("data");
        String strCandidate = bodyData.getString("candidate");
        JSONObject candidate = new JSONObject(strCandidate);
        return candidate;
    }

    /**
     * Gives null for an absent or null key, but throws if body or body.data is missing, or if the
     * value is not an object.
     */
    public JSONObject getBodyDataObject(JSONObject data, String str_name) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyData = body.getJSONObject("data");
        JSONObject value = null;
        if (bodyData != null && bodyData.has(str_name) && !bodyData.isNull(str_name)) {
            value = bodyData.getJSONObject(str_name);
        }
        return value;
    }

    /**
     * Same null rules as getBodyDataObject, for array values.
     */
    public JSONArray getBodyDataArray(JSONObject data, String str_name) throws JSONException {
        JSONObject body = getDataBody(data);
        JSONObject bodyData = body.getJSONObject("data");
        JSONArray value = null;
        if (bodyData != null && bodyData.has(str_name) && !bodyData.isNull(str_name)) {
            value = bodyData.getJSONArray(str_name);
        }
        return value;
    }

    /*
     *  메시지 생성 및 획득
     */

    /*
     * 채널링 서버에 접속요청
     */
    public JSONObject createConnectMessage(SDKEnvInfo sdkEnv) throws JSONException {
        // The sender id is "none" because the server has not assigned one yet. The sender env is
        // filled from sdkEnv, and the body carries uid and channelId. If sdkEnv is null, "env" is
        // left out.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_CONNECT, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, VALUE_NONE, sdkEnv);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("uid", userUid);
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     * 채널링 서버에 재접속요청
     */
    public JSONObject createReConnectMessage(SDKEnvInfo sdkEnv) throws JSONException {
        // Unlike connect, the sender id is the stored userId and the body has no uid, so setUserId
        // must have run after the earlier connect.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_RECONNECT, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, sdkEnv);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  채널링 서버에 ready 요청
     */
    public JSONObject createReadyMessage(String target) throws JSONException {
        // Asks the server to ring the peer in target. The body carries channelId and targetId, and
        // no env is sent.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_RUREADY, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        bodyData.put("targetId", target);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  ready 요청에 대한 응답
     */
    public JSONObject createResReadyMessage(String target, boolean status) throws JSONException {
        // Reply to a ring. The flag becomes body.data.status, for example status false gives
        // "status":"no". The body header is always code 20001 / "SUCCESS", even for a reject.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_ONRUREADY, COMMAND_TYPE_RES,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 header 
        JSONObject body = new JSONObject();
        JSONObject bodyHeader = new JSONObject();
        bodyHeader.put("code", CODE_SUCCESS);
        bodyHeader.put("desc", VALUE_SUCCESS);
        body.put("header", bodyHeader);

        // body의 data 
        JSONObject bodyData = new JSONObject();
        if (status == true) {
            bodyData.put("status", VALUE_YES);
        } else {
            bodyData.put("status", VALUE_NO);
        }
        bodyData.put("channelId", channelId);
        bodyData.put("targetId", target);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  채널링 서버에 others 요청
     */
    public JSONObject createOthersMessage() throws JSONException {
        // Requests the list of peers in the stored channel. The reply is read with
        // getBodyDataOthers.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_OTHERS, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  P2P 종료 요청
     */
    public JSONObject createP2PCloseMessage(String[] targets) throws JSONException {
        // The peers to close travel in header.sender.targets, one {"id":...} object per entry,
        // with broadcast "no". A null array leaves the targets key out.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_P2PCLOSE, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NO);

        // header의 sender 
        JSONObject sender = this.createHeaderSenderWithTarget(USER_TYPE_PEER, userId, targets);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  채널링 서버에 peer_close 요청
     *
     */
    public JSONObject createDisconnectChannelMessage(String target) throws JSONException {
        // The sender id here is the target argument, not the stored userId, so the server is told
        // which peer id is leaving the channel.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_PEER_CLOSE, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, target, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  채널링 서버에 channel Delete 요청
     */
    public JSONObject createDeleteChannelMessage() throws JSONException {
        // Sends channel_close for the stored channelId with the usual peer sender and server
        // receiver.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_CHANNEL_CLOSE, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }


    /*
     *  사용자 정의 명령어 요청
     */
    public JSONObject createUserDefinedMessage(String[] targets, String dataMessage) throws JSONException {
        // Here the targets go on the receiver, not the sender. For example {"a","b"} gives
        // receiver.targets [{"id":"a"},{"id":"b"}], and a null array sends no targets key. The
        // payload string is sent as body.data.userData.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(COMMAND_USERDEFINED, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NO);

        // header의 sender 
        JSONObject sender = this.createHeaderSenderWithTarget(USER_TYPE_PEER, userId, VALUE_NULLS);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, targets);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        bodyData.put("userData", dataMessage);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  명령어에 대한 응답
     */
    public JSONObject createOnResMessage(String command) throws JSONException {
        // Generic acknowledgement. The given command is copied into the header as is, with
        // commandType "res" and body code 20002, so the caller chooses the on_ name being
        // answered.
        JSONObject data = new JSONObject();
        JSONObject header = this.createHeaderCommon(command, COMMAND_TYPE_RES,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 header 
        JSONObject body = new JSONObject();
        JSONObject bodyHeader = new JSONObject();
        bodyHeader.put("code", CODE_CHANNELING_MESSAGE_ACCEPTED);
        bodyHeader.put("desc", VALUE_SUCCESS);
        body.put("header", bodyHeader);

        // body의 data 
        JSONObject bodyData = new JSONObject();
        bodyData.put("channelId", channelId);
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  SDP 메시지 생성
     */
    public JSONObject createSDPMessage(String token, String userId, String peerId, String type, JSONObject sdp) throws JSONException {
        // Uses the token and userId arguments, which take precedence over the fields of the same
        // name, and addresses the receiver as a peer with id peerId instead of the server. The sdp
        // object is sent as a string, and a null sdp throws NullPointerException.
        JSONObject data = new JSONObject();

        // set header
        JSONObject header = this.createHeaderCommon(COMMAND_SDP, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_PEER, peerId, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("type", type);
        bodyData.put("sdp", sdp.toString());
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  Candidate 메시지 생성
     */
    public JSONObject createCandidateMessage(String token, String userId, String peerId, JSONObject candidate) throws JSONException {
        // Same addressing as createSDPMessage. The candidate is sent as a JSON string under
        // body.data.candidate, and a null candidate throws NullPointerException.
        JSONObject data = new JSONObject();

        // set header
        JSONObject header = this.createHeaderCommon(COMMAND_CANDIDATE, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NONE);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_PEER, peerId, VALUE_NULLS);
        header.put("receiver", receiver);

        // body의 data 
        JSONObject body = new JSONObject();
        JSONObject bodyData = new JSONObject();
        bodyData.put("candidate", candidate.toString());
        body.put("data", bodyData);

        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  HealthCheck 메세지 생성
     */
    public JSONObject createHealthMessage() throws JSONException {
        // The heartbeat has an empty body object and broadcast "no". Only the header identifies
        // the sender.
        JSONObject data = new JSONObject();

        // set header
        JSONObject header = this.createHeaderCommon(COMMAND_HEALTHCHECK, COMMAND_TYPE_REQ,
                token, VALUE_NONE, VALUE_NO);

        // header의 sender 
        JSONObject sender = this.createHeaderSender(USER_TYPE_PEER, userId, ENV_NULL);
        header.put("sender", sender);

        // header의 receiver 
        JSONObject receiver = this.createHeaderReceiver(USER_TYPE_SERVER, VALUE_NONE, VALUE_NULLS);
        header.put("receiver", receiver);

        // body 
        JSONObject body = new JSONObject();


        data.put("header", header);
        data.put("body", body);

        return data;
    }

    /*
     *  Private 함수
     */
    private JSONObject getDataHeader(JSONObject data) throws JSONException {
        // org.json getJSONObject throws instead of returning null, so a message without "header"
        // fails every header getter.
        JSONObject header = data.getJSONObject("header");
        return header;
    }

    /**
     * Throws JSONException when "body" is missing, which makes the body getters fail before any of
     * their own null checks.
     */
    private JSONObject getDataBody(JSONObject data) throws JSONException {
        JSONObject body = data.getJSONObject("body");
        return body;
    }

    /**
     * Fills the header fields shared by every message. Callers in this class always pass "none"
     * for expireTime, and "none" or "no" for broadcast.
     */
    private JSONObject createHeaderCommon(String command, String commandtype, String token, String expiretime, String broadcast) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("command", command);
        header.put("commandType", commandtype);
        header.put("token", token);
        header.put("expireTime", expiretime);
        header.put("broadcast", broadcast);

        return header;
    }

    /**
     * Adds env only when sdkEnv is non-null: platformType and networkType directly, browser {name,
     * version} and sdk {type, version} as nested objects.
     */
    private JSONObject createHeaderSender(String type, String id, SDKEnvInfo sdkEnv) throws JSONException {
        JSONObject sender = new JSONObject();
        sender.put("type", type);
        sender.put("id", id);

        if (sdkEnv != null) {
            JSONObject env = new JSONObject();
            env.put("platformType", sdkEnv.getPlatformType());
            JSONObject browser = new JSONObject();
            browser.put("name", sdkEnv.getBrowserType());
            browser.put("version", sdkEnv.getBrowserVersion());
            env.put("browser", browser);
            env.put("networkType", sdkEnv.getNetworkType());
            JSONObject sdk = new JSONObject();
            sdk.put("type", sdkEnv.getSdkType());
            sdk.put("version", sdkEnv.getSdkVersion());
            env.put("sdk", sdk);
            sender.put("env", env);
        }

        return sender;
    }

    /**
     * Writes one {"id":...} object per target into sender.targets. A non-null empty array gives
     * "targets":[], and null gives no key.
     */
    private JSONObject createHeaderSenderWithTarget(String type, String id, String[] targets) throws JSONException {
        JSONObject sender = new JSONObject();
        sender.put("type", type);
        sender.put("id", id);

        if (targets != null) {
            JSONArray oTargets = new JSONArray();
            for (String calleeId : targets) {
                JSONObject item = new JSONObject();
                item.put("id", calleeId);
                oTargets.put(item);
            }

            sender.put("targets", oTargets);
        }
        return sender;
    }

    /**
     * For a server receiver the id is "none". The targets array is always built, but it is
     * attached only when targets is non-null, so an empty input still gives "targets":[].
     */
    private JSONObject createHeaderReceiver(String type, String id, String[] targets) throws JSONException {
        JSONObject receiver = new JSONObject();
        receiver.put("type", type);
        receiver.put("id", id);

        JSONArray oTargets = new JSONArray();
        if (targets != null) {
            for (String calleeId : targets) {
                JSONObject item = new JSONObject();
                item.put("id", calleeId);
                oTargets.put(item);
            }
            receiver.put("targets", oTargets);
        }

        return receiver;
    }
}
