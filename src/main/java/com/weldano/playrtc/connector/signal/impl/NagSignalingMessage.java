/*
 * Reads JSON responses of a REST-style service and builds request strings for it. Each request is
 * an object of apiMethod, apiUrl and a data object that carries authToken. Channel and turn-server
 * requests, SDP offer and answer, and session close each map to an HTTP method and a path under
 * the API version and user name. The builders join text pieces by hand, so values go into the
 * output exactly as given, after the SDP text has its CR and LF escaped. Readers throw
 * JSONException on absent keys, except where a method returns null instead.
 */
package com.weldano.playrtc.connector.signal.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class NagSignalingMessage {
    public static final String CODE_SERVICE_PARAM = "1001";

    public JSONObject getObjectFromString(String data) throws JSONException {
        JSONObject oData = new JSONObject(data);
        return oData;
    }

    /**
     * Returns error.code when the response has an error object and null otherwise, so null means
     * the response reported no error.
     */
    public String getAuthenticationErrorCode(JSONObject oData)
            throws JSONException {
        if (oData.has("error")) {
            JSONObject oError = oData.getJSONObject("error");
            String code = oError.getString("code");
            return code;
        }

        return null;
    }

    public String getAuthenticationErrorMessage(JSONObject oData)
            throws JSONException {
        if (oData.has("error")) {
            JSONObject oError = oData.getJSONObject("error");
            String message = oError.getString("message");
            return message;
        }

        return null;
    }

    public String getAuthenticationDataString(JSONObject oData, String name)
            throws JSONException {
        JSONObject data = oData.getJSONObject("data");
        String value = data.getString(name);

        return value;
    }

    /**
     * Reads requestError.serviceException.<name>, and a missing key at any of the three levels
     * throws.
     */
    public String getWebSocketErrorString(JSONObject oData, String name)
            throws JSONException {
        JSONObject requestError = oData.getJSONObject("requestError");
        JSONObject exception = requestError.getJSONObject("serviceException");
        String value = exception.getString(name);

        return value;
    }

    public String getWebSocketServiceName(JSONObject oData) throws JSONException {
        String value = oData.getString("service");

        return value;
    }

    public String getWebSocketDataString(JSONObject oData, String name)
            throws JSONException {
        JSONObject data = oData.getJSONObject("data");
        String value = data.getString(name);

        return value;
    }

    /**
     * Converts the service's offer or answer object into the {type, sdp} shape the signaling code
     * uses. Offer wins if both are present, and null comes back when neither is.
     */
    public JSONObject getWebSocketSDPData(JSONObject oData) throws JSONException {
        JSONObject oSdp = null;
        JSONObject bodyData = oData.getJSONObject("data");
        if (bodyData.has("offer")) {
            JSONObject offer = bodyData.getJSONObject("offer");
            String sdp = offer.getString("sdp");
            oSdp = new JSONObject();
            oSdp.put("type", "offer");
            oSdp.put("sdp", sdp);
        } else if (bodyData.has("answer")) {
            JSONObject answer = bodyData.getJSONObject("answer");
            String sdp = answer.getString("sdp");
            oSdp = new JSONObject();
            oSdp.put("type", "answer");
            oSdp.put("sdp", sdp);
        }

        return oSdp;
    }

    /**
     * Flattens data.turnserver into turnUrl, turnId and turnPw; with turnIp "host" and turnPort
     * "3478" the url is "turn:host:3478". The port is read as a string and copied unchanged.
     */
    public JSONObject getTurnServerData(JSONObject oData) throws JSONException {
        JSONObject data = oData.getJSONObject("data");
        JSONObject turnServer = data.getJSONObject("turnserver");
        String turnIp = turnServer.getString("turnIp");
        String turnPort = turnServer.getString("turnPort");
        String turnId = turnServer.getString("turnId");
        String turnPw = turnServer.getString("turnPw");
        String server[] = new String[3];
        server[0] = new StringBuilder("turn:").append(turnIp).append(":")
                .append(turnPort).toString();
        server[1] = turnId;
        server[2] = turnPw;
        JSONObject oServer = new JSONObject();
        oServer.put(
                "turnUrl",
                new StringBuilder("turn:").append(turnIp).append(":")
                        .append(turnPort).toString());
        oServer.put("turnId", turnId);
        oServer.put("turnPw", turnPw);

        return oServer;
    }

    /**
     * POST with only authToken in data; apiVersion "v1" and userName "u" give apiUrl
     * "/notificationchannel/v1/u/channels".
     */
    public String createNotificationChannel(String userName, String apiVersion, String authToken) throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"apiMethod\":\"POST\"");
        sb.append(new StringBuilder(",\"apiUrl\":\"").append("/notificationchannel/").append(apiVersion).append("/").append(userName).append("/channels").append("\"")
                .toString());
        sb.append(new StringBuilder(",\"data\":{\"authToken\":\"").append(authToken).append("\"").append("}").toString());
        sb.append("}");

        return sb.toString();
    }

    /**
     * GET request for the turn-server details, whose response getTurnServerData reads.
     */
    public String createTurnServer(String userName, String apiVersion, String authToken) throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"apiMethod\":\"GET\"");
        sb.append(new StringBuilder(",\"apiUrl\":\"").append("/webrtcsignaling/").append(apiVersion).append("/").append(userName).append("/turnserver").append("\"")
                .toString());
        sb.append(new StringBuilder(",\"data\":{\"authToken\":\"").append(authToken).append("\"").append("}").toString());
        sb.append("}");

        return sb.toString();
    }

    /**
     * POST that creates a session: the originator is userName and the participant is peerId. It
     * adds a fixed subject and callType and the offer SDP taken from sdp.sdp.
     */
    public String createSendOffer(String userName, String apiVersion, String authToken, String peerId, JSONObject sdp) throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"apiMethod\":\"POST\"");
        sb.append(new StringBuilder(",\"apiUrl\":\"").append("/webrtcsignaling/").append(apiVersion).append("/").append(userName).append("/sessions").append("\"")
                .toString());

        sb.append(",\"data\":{");
        sb.append(new StringBuilder("\"authToken\":\"").append(authToken).append("\"").toString());
        sb.append(new StringBuilder(",\"originatorAddress\":\"").append(userName).append("\"").toString());
        sb.append(new StringBuilder(",\"participantAddress\":\"").append(peerId).append("\"").toString());
        sb.append(",\"subject\":\"send offer\"");
        sb.append(",\"callType\":\"web\"");

        // First joins any CR-space-LF into CRLF, then turns each CR and LF into a backslash escape
        // so the SDP fits inside the quoted string. A CRLF line break thus becomes the four
        // characters backslash, r, backslash, n.
        String strSdp = sdp.getString("sdp").replaceAll("\r \n", "\r\n")
                .replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");

        sb.append(new StringBuilder(",\"offer\":{\"sdp\":\"").append(strSdp).append("\"}").toString());
        sb.append("}");

        sb.append("}");

        return sb.toString();
    }

    /**
     * PUT of the answer to an existing session, whose id sits in the path as
     * /sessions/<sessionId>/answer; the SDP is escaped the same way as in createSendOffer.
     */
    public String createSendAnswer(String userName, String apiVersion, String authToken, String sessionId, JSONObject sdp) throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"apiMethod\":\"PUT\"");
        sb.append(new StringBuilder(",\"apiUrl\":\"").append("/webrtcsignaling/").append(apiVersion).append("/").append(userName).append("/sessions/").append(sessionId).append("/answer").append("\"").toString());

        sb.append(",\"data\":{");
        sb.append(new StringBuilder("\"authToken\":\"").append(authToken).append("\"").toString());

        String strSdp = sdp.getString("sdp").replaceAll("\r \n", "\r\n").replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
        sb.append(new StringBuilder(",\"answer\":{\"sdp\":\"").append(strSdp).append("\"}").toString());
        sb.append("}");

        sb.append("}");

        return sb.toString();
    }

    /**
     * DELETE of /sessions/<sessionId> with only authToken in data. The returned text is built by
     * hand in the same shape as the other requests.
     */
    public String createSendClose(String userName, String apiVersion, String authToken, String sessionId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("apiMethod", "DELETE");
        data.put("apiUrl", new StringBuilder("/webrtcsignaling/").append(apiVersion).append("/").append(userName).append("/sessions/").append(sessionId).toString());

        JSONObject dataBody = new JSONObject();
        dataBody.put("authToken", authToken);

        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"apiMethod\":\"DELETE\"");
        sb.append(new StringBuilder(",\"apiUrl\":\"").append("/webrtcsignaling/").append(apiVersion).append("/").append(userName).append("/sessions/").append(sessionId).append("\"").toString());

        sb.append(",\"data\":{");
        sb.append(new StringBuilder("\"authToken\":\"").append(authToken).append("\"").toString());
        sb.append("}");

        sb.append("}");

        return sb.toString();
    }
}
