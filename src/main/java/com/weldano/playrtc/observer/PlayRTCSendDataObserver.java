/*
 * Per-call callbacks handed to each PlayRTCData send method, identifying the message by msgId and
 * reporting progress with idx of count, completion with the total length, or failure with a
 * PlayRTCDataCode.
 */
package com.weldano.playrtc.observer;

import com.weldano.playrtc.stream.PlayRTCData;

public interface PlayRTCSendDataObserver {

    public void onSending(PlayRTCData obj, String userId, String userPid,
                              long msgId, long progress, long data_length,
                              long idx, long count);

    public void onSuccess(PlayRTCData obj, String userId, String userPid,
                              long msgId, long data_length);

    public void onError(PlayRTCData obj, String userId, String userPid,
                        long msgId, PlayRTCData.PlayRTCDataCode errorCode, String errorMsg);

}
