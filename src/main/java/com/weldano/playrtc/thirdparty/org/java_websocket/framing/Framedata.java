/*
 * Read view of a frame: fin and masking flags, one of six opcodes, a payload buffer, and append,
 * which takes a following frame and may throw InvalidFrameException.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.framing;

import com.weldano.playrtc.thirdparty.org.java_websocket.exceptions.InvalidFrameException;

import java.nio.ByteBuffer;

public interface Framedata {
	public static enum Opcode {
		CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
	}

	public boolean isFin();

	public boolean getTransfereMasked();

	public Opcode getOpcode();

	public ByteBuffer getPayloadData();

	public void append(Framedata nextframe) throws InvalidFrameException;
}
