package com.weldano.playrtc.connector.servicehelper;

import android.text.TextUtils;

import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.network.HttpRequest;
import com.weldano.playrtc.util.network.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCServiceHelperAdapter {


	/**
	 * These defaults are always replaced by the constructor arguments.
	 */
	private String ServiceHost = "https://api.service.example/v3/playrtc";
	private String TDCProjectId = "";
	private String TDCLicense = "1";
	private String TDCHttpReferer = "";
	
	private static final String LOG_TAG = "Service-Helper";


	/**
	 * All four values are stored as given and reused in the URL or headers of every request.
	 */
	public PlayRTCServiceHelperAdapter(final String ServiceHost, final String TDCProjectId, final String TDCLicense, final String TDCHttpReferer) {
		this.ServiceHost = ServiceHost;
		this.TDCProjectId = TDCProjectId;
		this.TDCLicense = TDCLicense;
		this.TDCHttpReferer = TDCHttpReferer;
	}
	
	
	
	
	// -------------------------------------------------------- Method to use a HTTP API

	/**
	 * 방송에 필요한 채널을 생성한다 (v3)
     *
	 * @param parameter 요청 파라미터 {name:channelname, owner:ownername}
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean createChannel (JSONObject parameter, Object returnObject, PlayRTCServiceHelperListener listener) {
		// A null parameter is sent as an empty JSON object "{}".
		String payload = (parameter != null)?parameter.toString():"{}";

		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels/channel", this.ServiceHost);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		
		ReturnObject returnParam = new ReturnObject();
		ArrayList<NameValuePair> dataPair = new ArrayList<>();
		// The entry with an empty name carries the raw JSON text as the request body, not as a
		// form field.
		dataPair.add(new NameValuePair("", payload));
		returnParam.setCommand("createChannel");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doPost(sUrl, headers, dataPair, returnParam, this.httpListener);
		
		// The return value is always true and says only that the request was handed to
		// HttpRequest. Results arrive later through the listener.
		return true;		
	}
	
	/**
	 * 채널에 연결한다 (v3)
     *
	 * @param channelName 채널 ID
	 * @param parameter 요청 파라미터
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean connectChannel (String channelName, JSONObject parameter, Object returnObject, PlayRTCServiceHelperListener listener) {
		// A null parameter is sent as "{}". The channel name is placed into the path without
		// encoding.
		String payload = (parameter != null)?parameter.toString():"{}";

		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels/channel/%s", this.ServiceHost, channelName);

		ArrayList<NameValuePair> headers = getDefaultHeader();

		ReturnObject returnParam = new ReturnObject();
		ArrayList<NameValuePair> dataPair = new ArrayList<>();
		dataPair.add(new NameValuePair("", payload));
		returnParam.setCommand("connectChannel");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		// Joining an existing channel uses PUT on the same path that getChannel reads with GET.
		http.doPut(sUrl, headers, dataPair, returnParam, this.httpListener);
		return true;
	}
	
	/**
	 * 플랫폼에서 사용가능한 채널 목록을 가져온다 (v3)
     *
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean getChannelList (Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels", this.ServiceHost);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("channelList");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;	
	}
	
	/**
	 * 채널 정보를 가져온다 (v3)
     *
	 * @param channelName 채널명
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean getChannel (String channelName, Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels/channel/%s", this.ServiceHost, channelName);
		
		// This method builds its own header list instead of calling getDefaultHeader. The project
		// id goes under the name "TDCProjectId" rather than "TDCProjectKey", and no TDCLicense or
		// Referer header is sent.
		ArrayList<NameValuePair> headers = new ArrayList<>();
		
		NameValuePair header = new NameValuePair("Content-Type", "application/json; charset=utf-8");
		headers.add(header);
		
		header = new NameValuePair("Accept", "application/json;");
		headers.add(header);
					
		header = new NameValuePair("TDCProjectId", TDCProjectId );
		headers.add(header);

		ReturnObject returnParam = new ReturnObject();	
		returnParam.setCommand("channelInfo");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;		
	}
	
	/**
	 * 채널명으로 채널을 검색한다 (v3)
     *
	 * @param channelName 채널명을 검색 필터로 조회
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean searchChannelByName (String channelName, Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
				
		String encSearchType = "CHANNEL_NAME";
		String encSearchValue = channelName;
		
		// Both values are URL-encoded so a name with spaces or '&' stays one query value. For
		// example, "my room&x" becomes "my+room%26x". If encoding throws, the unencoded values are
		// used as they are.
		try {
			encSearchType = URLEncoder.encode(encSearchType.toUpperCase(), "utf-8");
			encSearchValue = URLEncoder.encode(encSearchValue, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
				
		// f selects the search field and q the search text. For example:
		// <host>/channels/search?f=CHANNEL_NAME&q=my+room.
		String sUrl = String.format("%s/channels/search?f=%s&q=%s", this.ServiceHost, encSearchType, encSearchValue);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ReturnObject returnParam = new ReturnObject();
		// Both search methods share this command, so their responses get the same array wrapping
		// in onHttpResponse.
		returnParam.setCommand("channelsearch");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;	
	}
	
	/**
	 * 채널ID로 채널을 검색한다 (v3)
     *
	 * @param channelId 채널ID를 검색 필터로 조회
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean searchChannelById (String channelId, Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
				
		String encSearchType = "CHANNEL_ID";
		String encSearchValue = channelId;
		
		try {
			encSearchType = URLEncoder.encode(encSearchType.toUpperCase(), "utf-8");
			encSearchValue = URLEncoder.encode(encSearchValue, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
				
		String sUrl = String.format("%s/channels/search?f=%s&q=%s", this.ServiceHost, encSearchType, encSearchValue);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("channelsearch");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;	
	}
	
	/**
	 * 특정 채널에 연결된 Peer 목록을 조회한다.
     *
	 * @param channelName 채널명
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean getPeerList (String channelName, Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels/channel/%s/peers", this.ServiceHost, channelName);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("peerList");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;	
	}
	
	/**
	 * 특정 Peer의 정보를 획득한다.
     *
	 * @param channelName 채널명
	 * @param peerId Peer ID
     * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean getPeer (String channelName, String peerId, Object returnObject, PlayRTCServiceHelperListener listener) {
		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/channels/channel/%s/peers/peer/%s", this.ServiceHost, channelName, peerId);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("peerInfo");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;	
	}

	/**
	 * Signaling 서버 인증을 위한 서비스 로그인 요청 (ICE Authorization)
	 * @param userName 사용자 아이디
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean updateNagAuth (String userName, Object returnObject, PlayRTCServiceHelperListener listener) {
		
		// The user name is placed into the URL path without encoding.
		Logger.d(Logger.CF, LOG_TAG, "updateNagAuth userName[%s]", userName);
		
		HttpRequest http = new HttpRequest();
		// A PUT with an empty JSON object body; the user is identified only by the path.
		String sUrl = String.format("%s/signal/user/%s", this.ServiceHost, userName);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ArrayList<NameValuePair> dataPair = new ArrayList<>();

		String payload = "{}";
		dataPair.add(new NameValuePair("", payload));
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("updateNagAuth");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doPut(sUrl, headers, dataPair, returnParam, this.httpListener);
		
		return true;		
	}
	
	/**
	 * Signaling 서버 인증을 위한 서비스 로그인 요청 (TURN Server Authorization)
     *
	 * @param userName 사용자 아이디
	 * @param listener HTTP 응답 처리를 받을 리스너
	 * @return HTTP 요청 전송 여부
	 */
	public boolean updateNagTurn (String serviceHost, String apiVersion, String userName, String authToken, Object returnObject, PlayRTCServiceHelperListener listener) {
		
		Logger.d(Logger.CF, LOG_TAG, "updateNagTurn userName[%s]", userName);
		
		HttpRequest http = new HttpRequest();
		// This call uses the host passed by the caller, not this.ServiceHost. userName and
		// authToken are inserted into the URL as given, without encoding.
		String sUrl = String.format("%s/webrtcsignaling/%s/%s/turnserver?authToken=%s", serviceHost, apiVersion, userName, authToken );
		
		// None of the project, license or referer headers are sent on this request.
		ArrayList<NameValuePair> headers = new ArrayList<>();		
		headers.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new NameValuePair("Accept", "application/json;"));
		ArrayList<NameValuePair> dataPair = new ArrayList<>();

		String payload = "{}";
		dataPair.add(new NameValuePair("", payload));

		ReturnObject returnParam = new ReturnObject();
		// The command string matches updateNagAuth, so both responses go through the same
		// handling.
		returnParam.setCommand("updateNagAuth");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doGet(sUrl, headers, returnParam, this.httpListener);
		
		return true;		
	}
	
	/**
	 * Sends a caller-built JSON string to the stat endpoint as the PUT body. The payload text is
	 * also written to the debug log.
	 */
	public boolean setMonitorLog (String payload, Object returnObject, PlayRTCServiceHelperListener listener) {
		
		HttpRequest http = new HttpRequest();
		String sUrl = String.format("%s/stat", this.ServiceHost);
		
		Logger.d(Logger.CF, LOG_TAG, "setMonitorLog [%s][%s]", sUrl, payload);
		
		ArrayList<NameValuePair> headers = getDefaultHeader();
		ArrayList<NameValuePair> dataPair = new ArrayList<>();
		dataPair.add(new NameValuePair("", payload));
		ReturnObject returnParam = new ReturnObject();
		returnParam.setCommand("log");
		returnParam.setObject(returnObject);
		returnParam.setListener(listener);
		http.doPut(sUrl, headers, dataPair, returnParam, this.httpListener);
		
		return true;		
	}
	
	/**
	 * Common headers for most requests, with a fresh list built per call so requests do not share
	 * it. The project id is sent under the name "TDCProjectKey".
	 */
	private ArrayList<NameValuePair> getDefaultHeader()
	{
		ArrayList<NameValuePair> headers = new ArrayList<>();
		
		NameValuePair header = new NameValuePair("Content-Type", "application/json; charset=utf-8");
		headers.add(header);
		
		header = new NameValuePair("Accept", "application/json");
		headers.add(header);
					
		header = new NameValuePair("TDCProjectKey", this.TDCProjectId);
		headers.add(header);

		header = new NameValuePair("TDCLicense", this.TDCLicense);
		headers.add(header);
		
		// referer가 지정된 경우에만 설정한다
		if ( !TextUtils.isEmpty(this.TDCHttpReferer) ) {
			header = new NameValuePair("Referer", this.TDCHttpReferer);
			headers.add(header);
		}		

		return headers;
	}

	/**
	 * One shared listener for all requests. It tells requests apart only by the command string
	 * stored in ReturnObject.
	 */
	private HttpRequest.HttpRequestListener httpListener = new HttpRequest.HttpRequestListener() {
		
		@Override
		public void onHttpResponse(int code, String statusMsg, String sData, Object returnParam) {
			// Every request sends a ReturnObject as its context, so this cast holds for all calls
			// made by this class. Passing any other context type to this listener would throw
			// ClassCastException.
			ReturnObject returnObject = (ReturnObject) returnParam;
			Object object = returnObject.getObject();
			String command = returnObject.getCommand();
			PlayRTCServiceHelperListener listener = returnObject.getListener();
			
			// As on the error path, a request made without a listener has no one to tell.
			if (listener == null) {
				return;
			}
			
			// 검색 결과는 json array로 전달되므로 "channels" 항목으로 감싼다
			if ( command.equals("channelsearch") == true ) {
				try {
					JSONObject oData = new JSONObject();
					JSONArray oList = new JSONArray(sData);
					oData.put("channels", oList);
					
					
					listener.onServiceHelperResponse(code, statusMsg, object, oData);	
				} catch (JSONException e) {
					e.printStackTrace();
					
					String errMsg = e.getLocalizedMessage();
					listener.onServiceHelperFail(code, errMsg, object);	
				}
			} else {
				
				String recvData = sData;
				
				
				// Disconnect 의 경우 Body Data 가 없기 때문에 넣어 줌
				if ( code == HttpURLConnection.HTTP_OK ) {
					if ( command.equals("disconnectChannel") == true ) {
						recvData = "{}";
					}
				}
				
				// Any body that is not a JSON object goes to onServiceHelperFail with the original
				// HTTP code and the parser message, not to onServiceHelperResponse. That includes
				// an array, plain text or an empty error body.
				try {
					JSONObject oData = new JSONObject(recvData);
					listener.onServiceHelperResponse(code, statusMsg, object, oData);				
				} catch (JSONException e) {
					e.printStackTrace();
					
					String errMsg = e.getLocalizedMessage();
					listener.onServiceHelperFail(code, errMsg, object);	
				}
			}
			
		}
		
		@Override
		public void onHttpRequestError(int code, String statusMsg, Object returnParam) {
			
			ReturnObject returnObject = (ReturnObject) returnParam;
			String command = returnObject.getCommand();
			Object object = returnObject.getObject();
			PlayRTCServiceHelperListener listener = returnObject.getListener();
			
			Logger.e(Logger.CF, LOG_TAG, "onHttpRequestError [%d][%s] [%s]", code, statusMsg, command);
			
			// On transport errors the listener may be null. In that case the failure is only
			// logged.
			if (listener != null) {
				listener.onServiceHelperFail(code, statusMsg, object);
			}
			
		}
	};
	
	/**
	 * Holds the per-request context carried through HttpRequest: the command that picks response
	 * handling, the caller's object passed back untouched, and the listener to notify.
	 */
	protected class ReturnObject {
		private String command;
		private Object object;
		private PlayRTCServiceHelperListener listener;
		
		public ReturnObject ()
		{
			// The empty command means a request with no command set takes the plain JSON-object
			// path.
			this.command = "";
			this.object = null;
			this.listener = null;
		}

		public String getCommand() {
			return command;
		}

		public void setCommand(String command) {
			this.command = command;
		}

		public Object getObject() {
			return object;
		}

		public void setObject(Object object) {
			this.object = object;
		}

		public PlayRTCServiceHelperListener getListener() {
			return listener;
		}

		public void setListener(PlayRTCServiceHelperListener listener) {
			this.listener = listener;
		}
	}
}
