/*
 * Declares two ways to build a WebSocket for a given adapter and Socket: with a single Draft or
 * with a list of Drafts.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket;

import com.weldano.playrtc.thirdparty.org.java_websocket.drafts.Draft;

import java.net.Socket;
import java.util.List;

public interface WebSocketFactory {
	public WebSocket createWebSocket(WebSocketAdapter adapter, Draft draft, Socket socket);

	public WebSocket createWebSocket(WebSocketAdapter adapter, List<Draft> drafts, Socket socket);
}
