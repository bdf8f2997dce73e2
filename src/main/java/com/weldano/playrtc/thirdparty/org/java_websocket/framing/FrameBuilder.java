/*
 * Writable form of Framedata, adding setters for the fin flag, opcode, masking flag and payload;
 * setPayload may throw InvalidDataException.
 */
package com.weldano.playrtc.thirdparty.org.java_websocket.framing;

import com.weldano.playrtc.thirdparty.org.java_websocket.exceptions.InvalidDataException;

import java.nio.ByteBuffer;

public interface FrameBuilder extends Framedata {

	public void setFin(boolean fin);

	public void setOptcode(Opcode optcode);

	public void setPayload(ByteBuffer payload) throws InvalidDataException;

	public void setTransferemasked(boolean transferemasked);

}
