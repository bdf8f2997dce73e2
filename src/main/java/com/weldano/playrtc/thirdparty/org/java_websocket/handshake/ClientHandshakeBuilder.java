/*
 * Writable client handshake: joins the builder and client read interfaces and adds a setter for
 * the resource descriptor.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
	public void setResourceDescriptor(String resourcedescriptor);
}
