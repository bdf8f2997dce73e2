/*
 * Read access to handshake data: iterate HTTP fields as strings, get or test a field by name, and
 * fetch the raw content bytes.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.handshake;

import java.util.Iterator;

public interface Handshakedata {
	public Iterator<String> iterateHttpFields();

	public String getFieldValue(String name);

	public boolean hasFieldValue(String name);

	public byte[] getContent();
}
