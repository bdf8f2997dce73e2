/*
 * Receives each service request's outcome: a parsed JSON response, or a status code and message on
 * failure.
 */
package com.weldano.playrtc.connector.servicehelper;

import org.json.JSONObject;

public interface PlayRTCServiceHelperListener {
	public void onServiceHelperResponse(int code, String statusMsg, Object object, JSONObject response);
	public void onServiceHelperFail(int code, String statusMsg, Object object);

}
