/*
 * Writable server handshake: joins the builder and server read interfaces and adds setters for the
 * HTTP status code and message.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
	public void setHttpStatus(short status);

	public void setHttpStatusMessage(String statusmessage);
}
