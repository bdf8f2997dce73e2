package com.weldano.playrtc.webrtc.peer.datachannel;

import com.weldano.playrtc.observer.PlayRTCSendDataObserver;

public interface WebRTCDataChannelEvent {
	void onDataChannelChange(String peedId, String state, WebRTCDataChannel.WebRTCDataChannelState chstate);
	void onDataChannelReceiveHeader(String peedId, String label, long id, DataChannelHeader header);
	void onDataChannelReceiveText(String peedId, String label, long id, int index, int byteSize, String data);
	void onDataChannelReceiveData(String peedId, String label, long id, int index, int byteSize, byte[] data);
	void onDataChannelFinishLoading(String peedId, String label, long id);
	void onDataChannelSendingReady(String peedId, String label, long id, PlayRTCSendDataObserver observer);
	void onDataChannelSending(String peedId, String label, long id, long fragMastSendSize, long fragTotalSendSize, long fragIndex, long sentSize, PlayRTCSendDataObserver observer);
	void onDataChannelFinishSending(String peedId, String label, long id, long fragTotalSendSize, PlayRTCSendDataObserver observer);
    void onDataChannelError(String peedId, String label, long id, int code, String desc);
    void onDataChannelSendError(String peedId, String label, long id, int code, String desc, PlayRTCSendDataObserver observer);
}
