/*
 * Holds the signalling server settings: the server type, its HTTP and WebSocket addresses filled
 * in by setSignalInfo from a servers JSON object, and a signalling adapter set on its own. Until
 * setSignalInfo applies a scoped entry, the type stays PlayRTC and both addresses stay null.
 */
package com.weldano.playrtc.config;

import com.weldano.playrtc.PlayRTC.SignalServerType;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalSetting {
	
	private String httpUrl = null;
	private String wsUrl = null;
	private SignalServerType type = SignalServerType.PlayRTC;
	private PlayRTCSignalingAdapter adapter = null;
	
	public String getHttpUrl() {
		return httpUrl;
	}

	public String getWsUrl() {
		return wsUrl;
	}
	
	public SignalServerType getType() {
		return type;
	}
	public PlayRTCSignalingAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(PlayRTCSignalingAdapter adapter) {
		this.adapter = adapter;
	}

	public SignalSetting() {
		
	}
	
	/**
	 * Acts only when the "signal" object has scopeYN "yes"; otherwise nothing changes. With scope
	 * on, "supply" must exist or getString throws JSONException. For example, supply "NAG" with
	 * restfulDomain "h" and no websocketDomain gives type NAG, httpUrl "h" and wsUrl "". Any other
	 * supply gives Extern and keeps the previous addresses.
	 */
	public void setSignalInfo(JSONObject oServers)  throws JSONException {
		
		JSONObject oSignal = null;
	    if (oServers.has("signal") == true) {
	    	oSignal = oServers.getJSONObject("signal");
	    }
	    
	    // A missing "signal" object leaves this at "no", so oSignal is never read below when it is
	    // null.
	    String scopeYN = "no";
	    if (oSignal !=null && oSignal.has("scopeYN") == true) {
	    	scopeYN = oSignal.getString("scopeYN");
	    }
	    
	    if (this.isScope(scopeYN)==true) {
		    String supply = oSignal.getString("supply");

		    type =SignalServerType.Extern;
		    if (supply.equals("NAG")  == true) {
		    	type =SignalServerType.NAG;
		    }
		    else if (supply.equals("PlayRTC")  == true) {
		    	type =SignalServerType.PlayRTC;
		    }
		    
		    if (type != SignalServerType.Extern) {
			    String httpUrl = "";
			    if (oSignal.has("restfulDomain") == true) {
				    httpUrl = oSignal.getString("restfulDomain");
			    }
			    
			    String wsUrl = "";
			    if (oSignal.has("websocketDomain") == true) {
				    wsUrl = oSignal.getString("websocketDomain");
			    }
			    
			    this.httpUrl = httpUrl;
			    this.wsUrl = wsUrl;
		    }
	    }
	}	
	
	private boolean isScope(String scopeYN) {
		// The match is case-sensitive, so "YES" counts as out of scope, and null counts as "no".
		boolean isScope = (scopeYN !=null && scopeYN.equals("yes"));
		return isScope;
	}
}
