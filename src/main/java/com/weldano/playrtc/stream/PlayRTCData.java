/*
 * Contract of a peer data channel: it exposes the connection status, lets the receiver choose
 * whether incoming files are kept as bytes or written to a file, and sends text, bytes or files.
 * Each send takes its own PlayRTCSendDataObserver and returns a long, while incoming events go to
 * the single observer set through setEventObserver.
 */
package com.weldano.playrtc.stream;

import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;

import java.io.File;
import java.io.InputStream;

public interface PlayRTCData {

    public enum PlayRTCDataStatus {
        None,
        Connecting,
        Open,
        Closing,
        Closed,
    }

    public enum PlayRTCDataCode {
        None,
        NotOpen,
        SendBusy,
        SendFail,
        FileIO,
        ParseFail,
    }

    public enum PlayRTCFileReveType {
        Byte,
        File,
    }

    public void setFileReveMode(PlayRTCFileReveType type);

    public PlayRTCFileReveType getFileReveMode();

    public void setEventObserver(PlayRTCDataObserver observer);

    public PlayRTCDataStatus getStatus();

    public long sendText(String msg, PlayRTCSendDataObserver observer);

    public long sendByte(byte[] data, String extension, PlayRTCSendDataObserver observer);

    public long sendFile(File f, PlayRTCSendDataObserver observer);

    /**
     * The path is passed separately because an InputStream carries no file name of its own.
     */
    public long sendFile(InputStream is, String filepath, PlayRTCSendDataObserver observer);

}
