/*
 * Client-side handshake data, adding a resource descriptor string to the shared field and content
 * reads.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

public interface ClientHandshake extends Handshakedata {
	String getResourceDescriptor();
}
