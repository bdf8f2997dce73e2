/*
 * Parses each message arriving on a WebRTC data channel into a packet header and payload, and
 * relays the results to an IDataChannelEvent listener through an Android Handler, so callbacks run
 * on that handler's thread and not on the channel's. A master header opens a block and is reported
 * with onReceiveHeader; each packet's payload then goes out as text or bytes, and onFinishLoading
 * fires once the last fragment index is reached. The expected fragment count, the block's data
 * type and the parse state live in fields between messages, so a fragment is read against the most
 * recent master header. A message that cannot be parsed is reported through onError with
 * DC_ERROR_PARSE.
 */
package com.weldano.playrtc.webrtc.peer.datachannel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

@SuppressWarnings("unused")
public class DataChannelObserver implements DataChannel.Observer {

	/**
	 * The label is the one given to the constructor; id is the block id read from the packet
	 * header.
	 */
	public interface IDataChannelEvent {
		void onReceiveHeader(String label, long id, DataChannelHeader header);
		void onReceiveText(String label, long id, int index, int byteSize, String data);
		void onReceiveData(String label, long id, int index, int byteSize, byte[] data);
		void onFinishLoading(String label, long id);
		void onError(String label, long id, int code, String desc);
		void onStateChange(String label, DataChannel.State channelState);
	}

	// for Message handler
	private class MsgObject{
		/**
		 * Each message carries the listener captured when it was sent, so dispose does not stop
		 * callbacks for messages already queued.
		 */
		public IDataChannelEvent listener = null;
		public boolean binary = false;
		public Object data = null;
		public long id = 0;
		public int index = 0;
		public int byteSize = 0;
		public String label = "";
		public int code = -1;
        public String desc = null;
	}

	private static final int DATA_BLOCK_NONE = 0;
	private static final int DATA_BLOCK_START = 1;

	/**
	 * Message codes that ResultHandler maps to the listener callbacks.
	 */
	private static final int DATA_HANDLER_HEADER = 1;
	private static final int DATA_HANDLER_TEXT = 2;
	private static final int DATA_HANDLER_DATA = 3;
	private static final int DATA_HANDLER_COMAPLATE = 4;
	private static final int DATA_HANDLER_ERROR = 99;

	private int parseState = DATA_BLOCK_NONE;

    private IDataChannelEvent dcObserver = null;

	private DataChannel dc = null;

    private String label = "datachannel";

    private DataChannel.State dcState = DataChannel.State.CLOSED;

    /**
     * fragCount is the block's expected fragment count, taken from its master header;
     * blockDataType is that header's data type, applied to the continuation fragments that follow.
     */
    private int fragCount = 0;
    private int blockDataType = FragmentHeader.DATA_TYPE_BINARY;
    private long bufferedAmount = 0;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * observer, so construction must happen on a thread that has one.
     */
    private Handler mProcessHandler = new ResultHandler();
    /**
     * Unpacks the MsgObject and calls the callback chosen by msg.what; a null listener drops the
     * message.
     */
    static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
			MsgObject obj = (MsgObject) msg.obj;
			if(msg.what == DATA_HANDLER_HEADER){
				if(obj.listener != null){
					obj.listener.onReceiveHeader(obj.label, obj.id, (DataChannelHeader)obj.data);
				}
			}else if(msg.what == DATA_HANDLER_TEXT){
				if(obj.listener != null){
					obj.listener.onReceiveText(obj.label, obj.id, obj.index, obj.byteSize, (String)obj.data);
				}
			}else if(msg.what == DATA_HANDLER_DATA){
				if(obj.listener != null){
					obj.listener.onReceiveData(obj.label, obj.id, obj.index, obj.byteSize, (byte[])obj.data);
				}
			}else if(msg.what == DATA_HANDLER_COMAPLATE){
				if(obj.listener != null){
					obj.listener.onFinishLoading(obj.label, obj.id);
				}
			}else if(msg.what == DATA_HANDLER_ERROR){
				if(obj.listener != null){
					obj.listener.onError(obj.label, obj.id, obj.code, obj.desc);
				}
			}
        }
    };

	public DataChannelObserver(DataChannel dc, String label, IDataChannelEvent list) {
		this.dc = dc;
		this.label = label;
		this.dcObserver = list;
	}

	/**
	 * After this, onMessage returns before parsing, and onStateChange still records the state but
	 * calls no listener.
	 */
	public void dispose(){
		this.dcObserver = null;
	}

	public DataChannel.State getState(){
		return dcState;
	}

	@Override
	public void onMessage(DataChannel.Buffer buffer) {
		// Returning before parsing leaves parseState and fragCount untouched while no listener is
		// set.
		if(dcObserver == null) return;
		parseReceiveData(buffer.binary, buffer.data);
	}

	@Override
	public void onStateChange() {
		// Cached so getState answers without querying the channel.
		dcState = dc.state();
		if (dcObserver != null) {
			dcObserver.onStateChange(label, dcState);
        }
	}

	@Override
	public void onBufferedAmountChange(long previousAmount) {
		this.bufferedAmount = previousAmount;
	}

	/**
	 * Each call handles one whole packet: header first, then exactly fragSize payload bytes, then
	 * the end-of-block check, with every result posted to the handler in that order.
	 */
	private void parseReceiveData(boolean binary, ByteBuffer byteBuf){
		FragmentHeader blockHeader = null;
		try {
			blockHeader = parseBlockHeader(byteBuf);
		} catch (BufferUnderflowException e) {
			// shorter than its header layout: reported as unknown data below
		}
		// No header was read, so the error carries id 0.
		if(blockHeader == null){
			// unknown header type, error
			Message msg = mProcessHandler.obtainMessage(DATA_HANDLER_ERROR);
			MsgObject obj = new MsgObject();
			obj.label = label;
			obj.listener = dcObserver;
			obj.code = WebRTCDataChannel.DC_ERROR_PARSE;
			obj.desc = "NO_PACKETIZED_DATA";
			msg.obj = obj;
			mProcessHandler.sendMessage(msg);
			return;
		}

		// Every master header starts a block, so a block left unfinished or a stray fragment
		// cannot hold the parser.
		if(blockHeader.getHeaderType() == FragmentHeader.DATA_HEADER_MASTER){
			int dataType = blockHeader.getDataType();
			// The header counts bytes and text is two bytes per character, so a total of 10 bytes
			// gives a size of 5.
			long totSize = (dataType == FragmentHeader.DATA_TYPE_TEXT) ? blockHeader.getTotSize()/2 : blockHeader.getTotSize();
			DataChannelHeader dataHeader = new DataChannelHeader(totSize,
					blockHeader.getFragCount(), dataType, blockHeader.getFileName(), blockHeader.getMimeType());
			fragCount = 0;
			blockDataType = dataType;
			// Block start
			Log.e("DATA-CHANNEL","DATA_BLOCK_NONE totSize = " + totSize + " fragCount=" + blockHeader.getFragCount());
			// Returning here leaves parseState and fragCount as reset above rather than starting
			// the block.
			if(dcObserver == null) return;

			Message msg = mProcessHandler.obtainMessage(DATA_HANDLER_HEADER);
			MsgObject obj = new MsgObject();
			obj.label = label;
			obj.id = blockHeader.getId();
			obj.data = dataHeader;
			obj.binary = binary;
			obj.listener = dcObserver;
			msg.obj = obj;
			mProcessHandler.sendMessage(msg);
			// Set after posting the header message, so the payload and completion checks below see
			// the new block.
			parseState = DATA_BLOCK_START;
			fragCount = blockHeader.getFragCount();
		}

		int dataType = blockHeader.getDataType();
		if(dcObserver == null) return;
		// parseBlockHeader never reads a data type for fragment headers, so theirs stays at the
		// FragmentHeader default of text; the master's type stored in blockDataType is used
		// instead.
		if(blockHeader.getHeaderType() == FragmentHeader.DATA_HEADER_FRAG){
			// continuation fragment: keep the master header's data type
			dataType = blockDataType;
		}
		// fragSize bytes are read as fragSize/2 UTF-16 units; with an odd size the last byte is
		// left unread.
		if(dataType == FragmentHeader.DATA_TYPE_TEXT){
			// read text
			String recvText = getRecvDataChannelTextBytes(blockHeader.getFragSize(), byteBuf);
			Message msg = mProcessHandler.obtainMessage(DATA_HANDLER_TEXT);
			MsgObject obj = new MsgObject();
			obj.label = label;
			obj.id = blockHeader.getId();
			obj.index = blockHeader.getFragIndex();
			obj.data = recvText;
			obj.byteSize = blockHeader.getFragSize();
			obj.binary = binary;
			obj.listener = dcObserver;
			msg.obj = obj;
			mProcessHandler.sendMessage(msg);
		}else{
			// read binary
			byte[] bytes = new byte[blockHeader.getFragSize()];
			// Cannot underflow, since parseBlockHeader rejects any fragSize larger than the bytes
			// remaining.
			byteBuf.get(bytes, 0, blockHeader.getFragSize());
			Message msg = mProcessHandler.obtainMessage(DATA_HANDLER_DATA);
			MsgObject obj = new MsgObject();
			obj.label = label;
			obj.id = blockHeader.getId();
			obj.index = blockHeader.getFragIndex();
			obj.data = bytes;
			obj.byteSize = blockHeader.getFragSize();
			obj.binary = binary;
			obj.listener = dcObserver;
			msg.obj = obj;
			mProcessHandler.sendMessage(msg);
		}

		// Indices count from 0: with fragCount 3, the packet with index 2 gives 2+1 >= 3 and ends
		// the block.
		if (parseState == DATA_BLOCK_START) {
			// A master header with no fragments ends its block at once.
			if (blockHeader.getFragIndex() + 1 >= fragCount) {
				// Block end
				if(dcObserver == null) return;
				Message msg = mProcessHandler.obtainMessage(DATA_HANDLER_COMAPLATE);
				MsgObject obj = new MsgObject();
				obj.label = label;
				obj.listener = dcObserver;
				obj.id = blockHeader.getId();
				msg.obj = obj;
				mProcessHandler.sendMessage(msg);
				parseState = DATA_BLOCK_NONE;
			}
		}
	}

	/**
	 * Reads, in the buffer's byte order, an 8-byte double id and an int header type; a master then
	 * adds a double total size, an int data type, for binary two 256-byte text fields, and an int
	 * fragment count; every accepted header ends with int index and int size. Returns null for an
	 * unknown header type or a bad size.
	 */
	private FragmentHeader parseBlockHeader(ByteBuffer byteBuf){
		FragmentHeader headerInfo = new FragmentHeader();
		headerInfo.setId((long)byteBuf.getDouble());
		// read headerType
		int headerType = (byteBuf.getInt() & 0xFFFFFFFF);
		headerInfo.setHeaderType(headerType);
		if(headerType == FragmentHeader.DATA_HEADER_MASTER){
			headerInfo.setTotSize((long)byteBuf.getDouble());
			// read dataType
			int dataType = (byteBuf.getInt() & 0xFFFFFFFF);
			headerInfo.setDataType(dataType);
			// if binary, read fileName and type
			if(dataType == FragmentHeader.DATA_TYPE_BINARY){
				// read fileName
				String fileName = getHeaderText(FragmentHeader.DATA_FILENAME_SIZE, byteBuf);
				if(fileName != null && fileName.length() > 0){
					// Every space is removed, not only trailing padding.
					headerInfo.setFileName(fileName.replaceAll(" " , ""));
				}
				// read mimeType
				String mimeType = getHeaderText(FragmentHeader.DATA_MIMETYPEE_SIZE, byteBuf);
				if(mimeType != null && mimeType.length() > 0){
					headerInfo.setMimeType(mimeType.replaceAll(" ", ""));
				}
			}
			// read fragCount
			headerInfo.setFragCount(byteBuf.getInt() & 0xFFFFFFFF);
		}else if(headerType != FragmentHeader.DATA_HEADER_FRAG ){
			return null;
		}
		// read fragIndex
		headerInfo.setFragIndex(byteBuf.getInt() & 0xFFFFFFFF);
		// read fragSize
		int fragSize = (byteBuf.getInt() & 0xFFFFFFFF);
		// The mask leaves the int as read, so a negative size can arrive; it is rejected here
		// along with any size larger than what is left, making the caller report a parse error.
		if(fragSize < 0 || fragSize > byteBuf.remaining()){
			return null;
		}
		headerInfo.setFragSize(fragSize);
		return headerInfo;
	}

	/**
	 * Always consumes the whole field, fieldSize/2 units (128 for 256 bytes), then drops trailing
	 * zero units: 'a','b',0,0 gives "ab"; zeros between characters stay, and an all-zero field
	 * gives an empty string.
	 */
	private String getHeaderText(int fieldSize, ByteBuffer byteBuf){
		int slen = fieldSize/2;
		int[] icps = new int[slen];
        int txtLen = 0;
		for (int i = 0; i < slen; i++) {
			icps[i] = byteBuf.getShort() & 0xFFFF;
		}
		// Clear Null Character
		for (int i = slen-1; i > -1; i--) {
			if(icps[i] != 0){
                txtLen = i+1;
                break;
            }
		}
		return new String(icps, 0, txtLen);
	}

	/**
	 * Unlike getHeaderText, keeps every unit, zeros included.
	 */
	private String getRecvDataChannelTextBytes(int fragSize, ByteBuffer byteBuf){
		int slen = fragSize/2;
		int[] icps = new int[slen];
		for (int i = 0; i < slen; i++) {
			icps[i] = byteBuf.getShort() & 0xFFFF;
		}
		return new String(icps, 0, slen);
	}
}
