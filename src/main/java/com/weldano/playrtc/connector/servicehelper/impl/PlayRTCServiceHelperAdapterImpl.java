/*
 * Sends REST requests to a service host for channel, peer, NAG authentication and monitoring-log
 * operations, and passes each reply to a listener supplied by the caller. Every request method
 * follows the same steps: build a URL under serviceHost, add JSON Content-Type and Accept headers,
 * and pack a command name, the caller's own object and the listener into a ReturnObject. It then
 * gives that ReturnObject, along with the shared httpListener, to a new HttpRequest. The shared
 * httpListener gets the ReturnObject back and parses the reply body as JSON. It then calls
 * onServiceHelperResponse, or calls onServiceHelperFail on a request error or a body that does not
 * parse. The request methods always return true, so the caller learns the outcome only through the
 * listener.
 */
package com.weldano.playrtc.connector.servicehelper.impl;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.network.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCServiceHelperAdapterImpl implements
		PlayRTCServiceHelperAdapter {
	private static final String LOG_TAG = "Service-Helper";
	/**
	 * The base of every request URL. The no-argument constructor keeps this default and the other
	 * constructor replaces it.
	 */
	private String serviceHost = "http://www.playrtc.com:5100";
		
	public PlayRTCServiceHelperAdapterImpl() {
	}
	
	/**
	 * The value is used as given, and each path starts with "/", so a host ending in "/" yields a
	 * double slash in every URL.
	 */
	public PlayRTCServiceHelperAdapterImpl(String serviseHostUrl) {
		serviceHost = serviseHostUrl;
	}

	/**
	 * Carries the context of one request through HttpRequest and back to httpListener, so that a
	 * single shared callback can find the right listener and caller object. Of the command names,
	 * only "disconnectChannel" changes how a reply is handled.
	 */
	protected class ReturnObject {
		private String command = "";
		private Object object = null;
		private PlayRTCServiceHelperListener listener = null;
		/**
		 * @return the command
		 */
		public String getCommand() {
			return command;
		}

		/**
		 * @param command the command to set
		 */
		public void setCommand(String command) {
			this.command = command;
		}

		/**
		 * @return the object
		 */
		public Object getObject() {
			return object;
		}

		/**
		 * @param object the object to set
		 */
		public void setObject(Object object) {
			this.object = object;
		}

		/**
		 * @return the listener
		 */
		public PlayRTCServiceHelperListener getListener() {
			return listener;
		}

		/**
		 * @param listener the listener to set
		 */
		public void setListener(PlayRTCServiceHelperListener listener) {
			this.listener = listener;
		}

	}
	
	@Override
	public boolean createChannel(JSONObject parameters, Object returnObject, PlayRTCServiceHelperListener listener) {
		
		// A null parameters object is sent as the empty JSON object "{}".
		String payload = (parameters != null)?parameters.toString():"{}";
		
		Logger.d(Logger.CF, LOG_TAG, "createChannel parameters[%s]", payload);
		
        HttpRequest http = new HttpRequest();
        	
        // The path is fixed and contains no channel id, so the service chooses the channel and
        // reports it in the reply.
        String sUrl = String.format("%s/v1/playrtc/channels/channel-extend/channelId",
        		serviceHost);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 
	  
		ReturnObject returnParam = new ReturnObject();
		
		ArrayList<NameValuePair> dataPair = new ArrayList<NameValuePair>();
	    // The whole JSON text goes in as one pair with an empty name. How HttpRequest turns this
	    // into the request body is up to HttpRequest.
	    dataPair.add(new BasicNameValuePair("", payload));
	    
	    returnParam.setCommand("createChannel");
	    returnParam.setObject(returnObject);
	    // The caller's returnObject is only carried along and is handed back unchanged in the
	    // listener callback, which lets the caller match replies to requests.
	    returnParam.setListener(listener);		

	    
		// The reply comes back through httpListener, not through this method's return value.
		http.doPost(sUrl, headers, dataPair, returnParam, httpListener);
	    

		// True is returned whatever happens to the request, so failures show up only as
		// onServiceHelperFail.
		return true;
	}

	@Override
	public boolean connectChannel(String channelId, JSONObject parameters, Object returnObject, PlayRTCServiceHelperListener listener) {
		String payload = (parameters != null)?parameters.toString():"{}";
		Logger.d(Logger.CF, LOG_TAG, "connectChannel channelId[%s] parameters[%s]", channelId, payload);
		
        HttpRequest http = new HttpRequest();
        	
        // For channelId "c1" this gives serviceHost followed by
        // "/v1/playrtc/channels/channel-extend/c1/tokens/token". The channelId is inserted without
        // escaping.
        String sUrl = String.format("%s/v1/playrtc/channels/channel-extend/%s/tokens/token",
        		serviceHost, channelId);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 
	  
		ReturnObject returnParam = new ReturnObject();
		
		ArrayList<NameValuePair> dataPair = new ArrayList<NameValuePair>();
	    dataPair.add(new BasicNameValuePair("", payload));
	    
	    returnParam.setCommand("connectChannel");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
	    
		http.doPost(sUrl, headers, dataPair, returnParam, httpListener);
	    
		return true;
	}

	@Override
	public boolean disconnectChannel(String channelId, String peerId, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "disconnectChannel channelId[%s] peerId[%s]", channelId, peerId);
		
        HttpRequest http = new HttpRequest();
        // Both ids are placed in the path as given, for example channel "c1" and peer "p2" give
        // ".../channel-extend/c1/peers/p2".
        String sUrl = String.format("%s/v1/playrtc/channels/channel-extend/%s/peers/%s",
        		serviceHost, channelId, peerId);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 
	  
		ReturnObject returnParam = new ReturnObject();
	    // This command name makes httpListener swap a 200 reply body for "{}" before parsing, so
	    // that a 200 reply still parses when its body is not a JSON object.
	    returnParam.setCommand("disconnectChannel");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
	    
		http.doDelete(sUrl, headers, returnParam, httpListener);
		return true;
	}

	@Override
	public boolean deleteChannel(String channelId, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "closeChannel channelId[%s]", channelId);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/channels/channel-extend/%s",
        		serviceHost, channelId);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 
	  
		ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("deleteChannel");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);		
	    
		http.doDelete(sUrl, headers, returnParam, httpListener);
		return true;
	}

	@Override
	public boolean getChannelList(Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "getChannelList");
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/channels", serviceHost);

		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("channelList");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, httpListener);
		
		return true;
	}
	
	@Override
	public boolean getChannel(String channelId, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "getChannel channelId[%s]", channelId);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/channels/%s/info",
        		serviceHost, channelId);
          
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("channelInfo");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, httpListener);
		
		return true;
	}

	@Override
	public boolean getPeerList(String channelId, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "getPeerList channelId[%s]", channelId);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/channels/%s/peers",
        		serviceHost, channelId);
          
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("peerList");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, httpListener);
		
		return true;
	}

	@Override
	public boolean getPeer(String channelId, String peerId, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "getPeer channelId[%s] peerId[%s]", channelId, peerId);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/channels/%s/peers/%s",
        		serviceHost, channelId, peerId);
          
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("peerInfo");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, httpListener);
		
		return true;
	}
	
	@Override
	public boolean createNagAuth(String userName, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "createNagAuth userName[%s]", userName);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/nag/authentication/user/%s",
        		serviceHost, userName);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ArrayList<NameValuePair> dataPair = new ArrayList<NameValuePair>();
	    // The body is a fixed JSON text, so no caller input can change the userExpires value sent.
	    String payload = "{\"data\":{\"userExpires\":\"84600\"}}";
	    dataPair.add(new BasicNameValuePair("", payload));

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("createNagAuth");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);

		http.doPost(sUrl, headers, dataPair, returnParam, httpListener);
		    
		return true;
	}

	@Override
	public boolean deleteNagAuth(String userName, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "deleteNagAuth userName[%s]", userName);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/nag/authentication/user/%s",
        		serviceHost, userName);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("deleteNagAuth");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);
		http.doDelete(sUrl, headers, returnParam, httpListener);
		return true;
	}

	@Override
	public boolean updateNagAuth(String userName, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "updateNagAuth userName[%s]", userName);
		
        HttpRequest http = new HttpRequest();
        String sUrl = String.format("%s/v1/playrtc/nag/authentication/user/%s",
        		serviceHost, userName);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 

	    ArrayList<NameValuePair> dataPair = new ArrayList<NameValuePair>();
	    String payload = "{}";
	    dataPair.add(new BasicNameValuePair("", payload));

	    ReturnObject returnParam = new ReturnObject();
	    returnParam.setCommand("updateNagAuth");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);

		http.doPut(sUrl, headers, dataPair, returnParam, httpListener);
		return true;
	}
	
	@Override
	public boolean setMonitorLog(String payload, Object returnObject, PlayRTCServiceHelperListener listener) {
		Logger.d(Logger.CF, LOG_TAG, "setMonitorLog [%s]", payload);
		
        HttpRequest http = new HttpRequest();
        	
        String sUrl = String.format("%s/v1/playrtc/mnitoring/log",
        		serviceHost);
        
		ArrayList <Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
	    headers.add(new BasicHeader("Accept", "application/json;")); 
	  
		ReturnObject returnParam = new ReturnObject();
		
		ArrayList<NameValuePair> dataPair = new ArrayList<NameValuePair>();
	    dataPair.add(new BasicNameValuePair("", payload));
	    
	    returnParam.setCommand("log");
	    returnParam.setObject(returnObject);
	    returnParam.setListener(listener);		

	    
		http.doPost(sUrl, headers, dataPair, returnParam, httpListener);
	    

		return true;
	}		
	
	/**
	 * One callback object shared by every request. Each request's own data travels in its
	 * ReturnObject, so this object holds no state of its own.
	 */
	private HttpRequest.HttpRequestListener httpListener = new HttpRequest.HttpRequestListener() {
		
		@Override
		public void onHttpResponse(int code, String statusMsg, String sData, Object returnParam) {
			Logger.d(Logger.CF, LOG_TAG, "onHttpResponse [%d][%s] %s", code, statusMsg, sData);
			
			// The cast holds because every request method in this class passes a ReturnObject. The
			// listener must not be null, because both branches call it directly.
			ReturnObject returnObject = (ReturnObject)returnParam;
			
			PlayRTCServiceHelperListener listener = returnObject.getListener();
			String command = returnObject.getCommand();
			Object object = returnObject.getObject();
			
			
			String recvData = sData;
			// This applies only to a 200 on disconnectChannel. Any other code, or any other
			// command, parses the body as received.
			if (code == HttpURLConnection.HTTP_OK 
					&& command.equals("disconnectChannel")) {
				recvData = "{}";
			}
			try {
			    JSONObject oData = new JSONObject(recvData);
			    listener.onServiceHelperResponse(code, statusMsg, object, oData);
			}
			catch (JSONException e) {
				e.printStackTrace();
				String errMsg = e.getLocalizedMessage();
				listener.onServiceHelperFail(code, errMsg, object);
				
			}
		}
		
		@Override
		public void onHttpRequestError(int code, String statusMsg, Object returnParam) {
			Logger.d(Logger.CF, LOG_TAG, "onHttpRequestError [%d][%s]", code, statusMsg);
			ReturnObject returnObject = (ReturnObject)returnParam;
			PlayRTCServiceHelperListener listener = returnObject.getListener();
			Object object = returnObject.getObject();
			
			listener.onServiceHelperFail(code, statusMsg, object);			
		}
		
	};
}
