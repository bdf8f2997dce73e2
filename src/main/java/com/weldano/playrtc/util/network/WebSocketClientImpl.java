/*
 * Adapts the bundled WebSocketClient to an app-facing WebSocketListener. It registers itself as
 * the client's listener and forwards each connect, message, disconnect and error callback when an
 * app listener is set, dropping it otherwise. connect, send and disconnect go straight to the
 * client.
 */
package com.weldano.playrtc.util.network;

import android.util.Log;

import com.weldano.playrtc.util.network.thirdparty.WebSocketClient;

import java.net.URI;
import java.util.List;

public class WebSocketClientImpl implements WebSocketClient.Listener {

  private static final String LOG_TAG = "WebSocket";
  
  public static final int ERROR_OPEN_SOCKET      = 40001;
  public static final int ERROR_RECV_DATA       = 40002;
  public static final int ERROR_SEND_DATA      = 40003;
  public static final int ERROR_CLOSE_SOCKET   = 40004;

  public interface WebSocketListener {
    public void onConnect();
    public void onMessage(String message);
    public void onMessage(byte[] data);
    public void onDisconnect(int code, String reason);
    public void onError(int code, String desc);
  }
  
  private WebSocketClient client = null;
  private WebSocketListener listener = null;
  
  /**
   * The client gets this adapter as its listener, not the caller's, so every event passes through
   * the null checks below.
   */
  public WebSocketClientImpl(URI uri, WebSocketListener listener, List<NameValuePair> extraHeaders) {
    this.client = new WebSocketClient(uri, this, extraHeaders);
    this.listener = listener;
  }
  
  public WebSocketListener getListener() {
    return listener;
  }

  /**
   * Also registers this adapter with the client again, which lets events flow after
   * unregisterListener.
   */
  public void setListener(WebSocketListener listener) {
    this.listener = listener;
    client.setListener(this);
  }
  
  /**
   * Clears the app listener here and asks the client to drop this adapter as well.
   */
  public void unregisterListener() {
    this.listener = null;
    client.unregisterListener();
  }

  public void connect() {
    Log.d(LOG_TAG, "WebSocket calling connect...");
    client.connect();
  }

  public void disconnect() {
    client.disconnect();
  }

  public void send(String data) {
    client.send(data);
  }
  public void send(byte[] data) {
    client.send(data);
  }

  public boolean isConnected() {
    return client.isConnected();
  }
  
  /**
   * This callback and each one below it are dropped when no listener is set, for example after
   * unregisterListener.
   */
  public void onConnect() {
    Log.d(LOG_TAG, "WebSocket onConnect.....");
    if( listener != null ) {
      listener.onConnect();
    }
  }

  public void onMessage(String message) {
    if( listener != null ) {
      listener.onMessage(message);
    }
  }

  public void onMessage(byte[] data) {
    if( listener != null ) {
      listener.onMessage(data);
    }
  }

  public void onDisconnect(int code, String reason) {
    if( listener != null ) {
      listener.onDisconnect(code, reason);
    }
  }

  public void onError(int code, String desc) {
    if( listener != null ) {
      listener.onError(code, desc);
    }
  }
}
