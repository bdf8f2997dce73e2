/*
 * Extends ByteChannel with paired checks and calls, isNeedWrite with writeMore and isNeedRead with
 * readMore, plus isBlocking; readMore may throw SSLException.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLException;

public interface WrappedByteChannel extends ByteChannel {
	boolean isNeedWrite();

	void writeMore() throws IOException;

	boolean isNeedRead();

	int readMore(final ByteBuffer dst) throws SSLException;

	boolean isBlocking();
}
