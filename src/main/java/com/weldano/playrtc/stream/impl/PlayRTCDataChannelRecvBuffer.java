/*
 * Accumulates the pieces of one incoming data message, either in an in-memory byte buffer or
 * appended to a file, while counting received bytes. A caller sets the header, routes pieces to
 * appendDataBuffer or, after createFileWriter, to appendFileWrite, then reads getByteArray or the
 * file path and calls close. recvSize is shared by both paths, so it is the sum of the msgSize
 * values passed to either.
 */
package com.weldano.playrtc.stream.impl;

import com.weldano.playrtc.stream.PlayRTCDataHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayRTCDataChannelRecvBuffer {

    private PlayRTCDataHeaderImpl header;
    private ByteArrayOutputStream byteWriter;
    private File file;
    private FileOutputStream fileWriter;
    private long recvSize;

    public PlayRTCDataChannelRecvBuffer() {
        header = null;
        byteWriter = null;
        file = null;
        fileWriter = null;
        recvSize = 0;
        // The byte buffer is created eagerly, so appendDataBuffer and getByteArray work with no
        // setup, while the file path needs createFileWriter first.
        byteWriter = new ByteArrayOutputStream();
    }

    public PlayRTCDataHeaderImpl getHeader() {
        return header;
    }

    public void setHeader(PlayRTCDataHeaderImpl header) {
        this.header = header;
    }

    public boolean isTextData() {
        boolean ret = false;

        // setHeader must be called first; with a null header this line throws
        // NullPointerException.
        if (header.getType() == PlayRTCDataHeader.DATA_TYPE_TEXT) {
            ret = true;
        }

        return ret;
    }

    public void createFileWriter(File f) {
        file = f;
        try {
            // An existing file is deleted and recreated so the stream, though opened in append
            // mode, starts from an empty file.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            fileWriter = new FileOutputStream(f.getAbsolutePath(), true);
        } catch (IOException e) {
            // The error is only printed and fileWriter is left unchanged, so on first use it stays
            // null and appendFileWrite then returns false.
            e.printStackTrace();
        }
    }

    public String getFileAbsoluteFile() {
        if (file != null) {
            return file.getAbsolutePath();
        }

        return "";
    }

    public boolean appendFileWrite(int msgSize, byte[] data) {
        if (fileWriter != null) {
                try {
                    fileWriter.write(data);
                    // recvSize grows by msgSize rather than data.length, and only after the write
                    // succeeded.
                    recvSize += msgSize;
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return false;
    }

    public void closeFileWriter() {
        try {
            if (fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void appendDataBuffer(int msgSize, byte[] data) {
        // Here recvSize is counted before the write, and all of data is buffered whatever msgSize
        // says.
        recvSize += msgSize;
        byteWriter.write(data, 0, data.length);
    }

    public byte[] getByteArray() {
        return byteWriter.toByteArray();
    }

    public long getAppendSize() {
        return recvSize;
    }

    public void close() {
        try {
            closeFileWriter();
            // Closing a ByteArrayOutputStream has no effect, so getByteArray still returns the
            // collected bytes afterwards.
            byteWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
