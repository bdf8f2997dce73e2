/*
 * Callback contract for the receiving side of a data channel: each callback names the PlayRTCData
 * channel and the sending peer's user id and pid. Progress reports and the finished message carry
 * the transfer's header, and failures carry a msgId and a PlayRTCDataCode.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCDataHeader;

public interface PlayRTCDataObserver {

    /**
     * recvSize counts how much of the message described by header has arrived so far.
     */
    public void onProgress(PlayRTCData obj, String userId, String userPid,
                              int progress, long recvSize,
                              PlayRTCDataHeader header);

    public void onMessage(PlayRTCData obj, String userId, String userPid,
                             PlayRTCDataHeader header, byte[] data);

    public void onError(PlayRTCData obj, String userId, String userPid,
                        long msgId, PlayRTCData.PlayRTCDataCode errorCode, String errorMessage);

    public void onStateChange(PlayRTCData obj, String userId, String userPid,
                             PlayRTCData.PlayRTCDataStatus state);

}
