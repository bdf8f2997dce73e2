/*
 * Holds the fields of one packet header as DataChannelObserver parses them, filled through the
 * setters and read back through the getters. The size constants match that parser's reads: a
 * fragment header is 20 bytes (8-byte id, then type, index and size as 4-byte ints), a text master
 * header 36 (adding an 8-byte total size, a data type and a fragment count), and a binary master
 * header 548 (adding the 256-byte file name and MIME type fields).
 */
package com.weldano.playrtc.webrtc.peer.datachannel;

@SuppressWarnings("unused")
public class FragmentHeader {
	public static final int DATA_HEADER_BMASTER_SIZE = 548; 	// byte 
	public static final int DATA_HEADER_TMASTER_SIZE = 36; 		// byte 
	public static final int DATA_HEADER_FRAG_SIZE = 20; 		// byte 
	public static final int DATA_PACKET_MTU_SIZE = 8192; 		// byte
	/**
	 * Payload room left in one 8192-byte packet after each header: 7644 after a binary master
	 * header, 8156 after a text master header, 8172 after a fragment header.
	 */
	public static final int DATA_FRAG_BMSIZE = (DATA_PACKET_MTU_SIZE-DATA_HEADER_BMASTER_SIZE); 
	public static final int DATA_FRAG_TMSIZE = (DATA_PACKET_MTU_SIZE-DATA_HEADER_TMASTER_SIZE); 
	public static final int DATA_FRAG_FSIZE = (DATA_PACKET_MTU_SIZE-DATA_HEADER_FRAG_SIZE); 
	public static final int DATA_FILENAME_SIZE = 256; 			// byte 
	public static final int DATA_MIMETYPEE_SIZE = 256; 			// byte

	/**
	 * Values of the int header type read right after the id; any other value makes the parser
	 * return null.
	 */
	public static final int DATA_HEADER_MASTER = 0;
	public static final int DATA_HEADER_FRAG = 1;

	/**
	 * Same values as DataChannelHeader's type constants, so the observer passes a data type across
	 * unchanged.
	 */
	public static final int DATA_TYPE_TEXT = 0;
	public static final int DATA_TYPE_BINARY = 1;

	private long id = 0;
	private long totSize = 0;
	private int headerType = DATA_HEADER_MASTER;
	/**
	 * Fragment headers never set this, so it stays text for them; the observer substitutes the
	 * master's type.
	 */
	private int dataType = DATA_TYPE_TEXT;
	private String fileName = null;
	private String mimeType = null;
	private int fragCount = 0;
	private int fragIndex = 0;
	private int fragSize = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTotSize() {
		return totSize;
	}

	public void setTotSize(long totSize) {
		this.totSize = totSize;
	}

	public int getHeaderType() {
		return headerType;
	}

	public void setHeaderType(int headerType) {
		this.headerType = headerType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getFragCount() {
		return fragCount;
	}

	public void setFragCount(int fragCount) {
		this.fragCount = fragCount;
	}

	public int getFragIndex() {
		return fragIndex;
	}

	public void setFragIndex(int fragIndex) {
		this.fragIndex = fragIndex;
	}

	public int getFragSize() {
		return fragSize;
	}

	public void setFragSize(int fragSize) {
		this.fragSize = fragSize;
	}

	/**
	 * Any header type other than 0 prints as frag.
	 */
	public String toPrintString(){
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("id[").append(id).append("]"));
		sb.append(new StringBuilder(" totSize[").append(totSize).append("]"));
		sb.append(new StringBuilder(" headerType[").append(headerType == DATA_HEADER_MASTER ? "master":"frag").append("]"));
		sb.append(new StringBuilder(" dataType[").append(dataType == DATA_TYPE_TEXT ? "text":"binary").append("]"));
		sb.append(new StringBuilder(" fileName[").append(fileName).append("]"));
		sb.append(new StringBuilder(" mimeType[").append(mimeType).append("]"));
		sb.append(new StringBuilder(" fragCount[").append(fragCount).append("]"));
		sb.append(new StringBuilder(" fragIndex[").append(fragIndex).append("]"));
		sb.append(new StringBuilder(" fragSize[").append(fragSize).append("]"));
		return sb.toString();
	}
}
