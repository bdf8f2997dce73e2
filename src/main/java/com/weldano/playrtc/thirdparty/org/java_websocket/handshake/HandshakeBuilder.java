/*
 * Writable handshake data: sets raw content bytes and puts named field values alongside the
 * inherited reads.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

public interface HandshakeBuilder extends Handshakedata {

	public void setContent(byte[] content);

	public void put(String name, String value);

}
