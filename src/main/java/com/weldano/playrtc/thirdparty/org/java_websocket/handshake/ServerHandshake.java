/*
 * Server-side handshake data, adding an HTTP status code held as a short and its status message.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

public interface ServerHandshake extends Handshakedata {
	public short getHttpStatus();

	public String getHttpStatusMessage();
}
