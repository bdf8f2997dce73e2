/*
 * Callbacks for data channel events tied to a peer id: state changes, the received header, text,
 * data and end of a block, progress and completion of a send, and receive and send errors. The
 * send callbacks each carry a PlayRTCSendDataObserver. No implementation is given here, so the
 * order of calls depends on whoever invokes them.
 */
package com.weldano.playrtc.webrtc.peer.datachannel;

import com.weldano.playrtc.observer.PlayRTCSendDataObserver;

public interface WebRTCDataChannelEvent {
	void onDataChannelChange(String peerId, String label, WebRTCDataChannel.WebRTCDataChannelState state);
	/**
	 * Apart from the leading peerId, the receive callbacks take the same arguments as those of
	 * DataChannelObserver.IDataChannelEvent.
	 */
	void onDataChannelReceiveHeader(String peerId, String label, long id, DataChannelHeader header);
	void onDataChannelReceiveText(String peerId, String label, long id, int index, int byteSize, String data);
	void onDataChannelReceiveData(String peerId, String label, long id, int index, int byteSize, byte[] data);
	void onDataChannelFinishLoading(String peerId, String label, long id);
	void onDataChannelSendingReady(String peerId, String label, long id, PlayRTCSendDataObserver observer);
	void onDataChannelSending(String peerId, String label, long id, long size, long sentSize, long fragIndex, long fragCount, PlayRTCSendDataObserver observer);
	void onDataChannelFinishSending(String peerId, String label, long id, long size, PlayRTCSendDataObserver observer);
    void onDataChannelError(String peerId, String label, long id, int code, String desc);
    /**
     * Unlike onDataChannelError, a send error also carries the send observer.
     */
    void onDataChannelSendError(String peerId, String label, long id, int code, String desc, PlayRTCSendDataObserver observer);
}
