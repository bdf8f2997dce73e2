/*
 * Describes one received block: its total size, fragment count, text or binary type, and, for
 * binary blocks, a file name and MIME type. DataChannelObserver builds it from a master packet
 * header and hands it to listeners before the block's payload. For text blocks, that code passes
 * size as a count of 16-bit characters, not bytes.
 */
package com.weldano.playrtc.webrtc.peer.datachannel;

@SuppressWarnings("unused")
public class DataChannelHeader {

	public static final int DATA_TYPE_TEXT = 0;
	public static final int DATA_TYPE_BINARY = 1;

	private long size = 0;
	private int count = 0;
	private int type = DATA_TYPE_TEXT;
	private String fileName = null;
	private String mimeType = null;

	public DataChannelHeader(long size, int count, int type, String fileName, String mimeType){
		this.size = size;
		this.count = count;
		this.type = type;
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	public long getSize() {
		return size;
	}

	public int getCount() {
		return count;
	}

	public int getType() {
		return type;
	}

	/**
	 * Only type 1 counts as binary; toString labels every type other than 0 as binary, and leaves
	 * count out.
	 */
	public boolean isBinary(){
		return (type == DATA_TYPE_BINARY);
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("<" + new StringBuilder("size[").append(size).append("]"));
		sb.append(new StringBuilder(", type[").append(type == DATA_TYPE_TEXT ? "text":"binary").append("]"));
		sb.append(new StringBuilder(", fileName[").append(fileName).append("]"));
		sb.append(new StringBuilder(", mimeType[").append(mimeType).append("]>"));
		return sb.toString();
	}
}
