/*
 * Unchecked exception with only a no-argument constructor, so it carries no message or cause.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.exceptions;

public class WebsocketNotConnectedException extends RuntimeException {
	public WebsocketNotConnectedException() {
	}

}
