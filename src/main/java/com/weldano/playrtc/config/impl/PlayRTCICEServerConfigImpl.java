/*
 * Holds the ICE server list given to the peer connection and the credentials for a REST endpoint,
 * both read from server JSON. Servers come from two lists: add() fills userList with caller-given
 * entries, and setIceInfo() rebuilds serviceList from a reply's "turnserver" object through
 * reset() and resetAdd(). getList() never merges the two lists: any user entry hides every service
 * entry. setSignalInfo() and setNagInfo() fill the URL and auth fields that the getters return.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.PlayRTCICEServer;
import com.weldano.playrtc.config.PlayRTCICEServerConfig;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCICEServerConfigImpl extends PlayRTCICEServerConfig {
	
	
	private String url					= "";
	/**
	 * Stored as a string because setNagInfo copies the reply's value unchanged; this default stays
	 * until a reply carries "authExpires".
	 */
	private String authExpires			= "84600";
	private String authToken			= "";
	private String userName				= "";
	
	
	/**
	 * Set by add() and never cleared, so once it is true it stays true for the life of the object.
	 */
	private boolean userIceSetting = false;
	private LinkedList<PlayRTCICEServer> userList	= null;
	private LinkedList<PlayRTCICEServer> serviceList	= null;
	
	
	public PlayRTCICEServerConfigImpl() {
		userList	= new LinkedList<PlayRTCICEServer>();
		serviceList	= new LinkedList<PlayRTCICEServer>();
	}
	
	
	/**
	 * Returns a new list, so callers can change it without touching either source list. When both
	 * lists are empty the result is empty.
	 */
	public LinkedList<PlayRTCICEServer> getList() {
		LinkedList<PlayRTCICEServer> list = new LinkedList<PlayRTCICEServer>();
		
		if( userList.size() > 0 ) {
			list.addAll( userList );
		}
		else if( serviceList.size() > 0 ) {
			list.addAll( serviceList );
		}
		
		return list;
	}
	
	public boolean isUserIceSetting() {
		return userIceSetting;
	}

	
	@Override
	public synchronized void add(String url, String username, String credential) {
		PlayRTCICEServer iceServer = new PlayRTCICEServer();
		iceServer.setUrl( url );
		iceServer.setCredential( credential );
		iceServer.setUsername( username );
		
		userIceSetting = true;
		userList.add( iceServer );
	}
	
	/**
	 * Drops only service entries; servers given through add() survive.
	 */
	public synchronized void reset() {
	    if (serviceList != null)
	        serviceList.clear();
	}
	
	/**
	 * Appends without clearing, so a caller that wants a replacement must call reset() first, as
	 * setIceInfo() does.
	 */
	public synchronized void resetAdd(String url, String username, String credential) {
		PlayRTCICEServer iceServer = new PlayRTCICEServer();
		iceServer.setUrl( url );
		iceServer.setCredential( credential );
		iceServer.setUsername( username );
		
		serviceList.add( iceServer );
	}
	
	public String toPrintString() {
	    StringBuilder sb = new StringBuilder();
	    
	    LinkedList<PlayRTCICEServer> list = getList();
	    
	    int cnt = list.size();
	    for( int i = 0 ; i < cnt ; i++ ) {
	        PlayRTCICEServer server = list.get( i );
	        sb.append( "url[" + server.getUrl() + "]" )
	            .append( " username["+server.getUsername()+"]" )
	            .append( " credential["+server.getCredential()+"]" );
	    }
	    
	    
	    return sb.toString();
	}

	/**
	 * Each call first drops the earlier service entries, so at most one TURN server from the
	 * latest reply remains. Without "turnserver" or "turnIp" the service list ends empty. With
	 * turnIp "host" and turnPort "3478" the URL is "turn:host:3478". Throws JSONException when
	 * "turnserver" is not an object.
	 */
	public void setIceInfo(JSONObject oServers) throws JSONException {
		reset();

		//set Turn Server
		JSONObject oTurn = null;
		if( oServers.has("turnserver")) {
			oTurn = oServers.getJSONObject("turnserver");
		}
		
		if( oTurn != null) {
			String url = null;
			if( oTurn.has("turnIp")) {
				url = oTurn.getString("turnIp");
			}
			
			String port = null;
			if( oTurn.has("turnPort")) {
				port = oTurn.getString("turnPort");
			}
			
			// A missing turnId or turnPw leaves the entry with an empty username or credential.
			String username = "";
			if( oTurn.has("turnId")) {
				username = oTurn.getString("turnId");
			}
			
			String credential = "";
			if( oTurn.has("turnPw")) {
			    credential = oTurn.getString("turnPw");
			}

			if( url != null ) {
			    // A reply without a port gives a URL without one, so the default TURN port applies.
			    String turnUrl = (port == null) ? String.format("turn:%s", url) : String.format("turn:%s:%s", url, port);
			    resetAdd( turnUrl, username, credential );
			}
		}
	}

	
	public String getNagRestUrl() {
		return this.url;
	}

	
	public String getAuthExpires() {
		return this.authExpires;
	}

	
	public String getAuthToken() {
		return this.authToken;
	}

	
	public String getUserName() {
		return this.userName;
	}

	/**
	 * getString throws JSONException when "nagRestUrl" is absent, which leaves url unchanged.
	 */
	public void setSignalInfo(JSONObject oConfigInfo) throws JSONException {
		this.url = oConfigInfo.getString("nagRestUrl");
	}


	/**
	 * Only the keys present in "data" overwrite fields, and the others keep earlier or default
	 * values. A reply without "data" changes nothing.
	 */
	public void setNagInfo(JSONObject oNagInfo) throws JSONException {

		JSONObject oNagData = null;
		if( oNagInfo.has("data")) {
			oNagData = oNagInfo.getJSONObject("data");
		}
		
		if( oNagData != null) {
			if( oNagData.has("authExpires")) {
				this.authExpires = oNagData.getString("authExpires");
			}
			
			if( oNagData.has("authToken")) {
				this.authToken = oNagData.getString("authToken");
			}
			
			if( oNagData.has("userName")) {
				this.userName = oNagData.getString("userName");
			}
		}
	}
}
