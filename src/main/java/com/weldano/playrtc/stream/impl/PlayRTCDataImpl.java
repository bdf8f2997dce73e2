/*
 * Connects one WebRTC data channel to the application: the send methods stamp each transfer with a
 * time-based id and hand it to the channel, and the channel reports back through the callbacks of
 * this class. The constructor registers this object as the channel's observer. A received transfer
 * arrives as a header, then chunks, then a finish, all keyed by the same id. bufferMap holds one
 * receive buffer per id from header to finish, and chunks whose id has no buffer are dropped.
 * Progress, messages and the dev-mode toast are posted through TaskSynchronizer. Every receive and
 * state callback does nothing when no event observer is set.
 */
package com.weldano.playrtc.stream.impl;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.connector.PlayRTCDataDelegate;
import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.log.DataChannelLogParameter;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.datachannel.DataChannelHeader;
import com.weldano.playrtc.webrtc.peer.datachannel.WebRTCDataChannel;
import com.weldano.playrtc.webrtc.peer.datachannel.WebRTCDataChannelEvent;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * DataChannel(Data)을 표현하는 클래스
 * - Peer 간에 데이터(text) 및 미디어 스트림 (사진/오디오/비디오) 전송하기 위한 클래스
 */
public class PlayRTCDataImpl implements PlayRTCData, WebRTCDataChannelEvent {
    private static final String LOG_TAG = "PlayRTCData";

    /** PlayRTCContext Context */
    private PlayRTCContext  context = null;
    /** DataChannel */
    private WebRTCDataChannel dc = null;
    /** PeerId */
    private String peerId = null;
    /** userUid */
    private String peerUid = null;

    /** PlayRTCData 상태 */
    private PlayRTCDataStatus state = PlayRTCDataStatus.None;
    /** PlayRTCData observer */
    private PlayRTCDataObserver dcObserver = null;
    /** WebRTC close observer */
    private PlayRTCDataDelegate closeObserver = null;
    /** Data 수신 데이터 처리 방법  */
    private PlayRTCFileReveType recvMode = PlayRTCFileReveType.Byte;

    /**
     * Set when each header arrives and read when a transfer finishes, so in dev mode the toast
     * shows the milliseconds since the most recent header.
     */
    private long elapsedStart = 0;
    /**
     * True while the most recent header is binary and carries a file name; the finish and error
     * handlers read it to decide whether to write the file-transfer log.
     */
    private boolean startedFileRecv = false;
    
    /**
     * Constructor
     * @param context PlayRTC Context
     * @param peerId 상대방 peerId
     * @param peerUid userUid
     * @param dc
     * @param close observer
     */
    public PlayRTCDataImpl(PlayRTCContext context, String peerId, String peerUid, WebRTCDataChannel dc, PlayRTCDataDelegate close) {
        this.context = context;
        this.peerId = peerId;
        this.peerUid = peerUid;
        this.dc = dc;
        // Registering here routes every channel event for this peer to the callbacks below from
        // construction on, before any event observer is set.
        this.dc.setWebRTCDataChannelObserver(this);
        this.closeObserver = close;
    }

    /**
     * data 수신 모드 설정
     * @param recvMode
     */
    @Override
    public void setFileReveMode(PlayRTCFileReveType recvMode) {
        // The mode is read at three points: at the header, to decide whether to open a file
        // writer; at each chunk; and at finish.
        this.recvMode = recvMode;
    }

    /**
     * 수신 모드 설정 정보 반환.
     * @return
     */
    @Override
    public PlayRTCFileReveType getFileReveMode() {
        return this.recvMode;
    }

    /**
     * set DataChannel event observer
     */
    public void setEventObserver(PlayRTCDataObserver listener) {
        this.dcObserver = listener;
    }

    /**
     * 상태 반환.
     */
    public PlayRTCDataStatus getStatus() {
        return state;
    }

    /**
     * label반환 (상태가 None 또는 Closed일때만 허용)
     * @return label String
     */
    public String getLabel() {
        // The label is returned only before the channel opens or after it has closed; in
        // Connecting, Open or Closing this returns null.
        if ( state == PlayRTCDataStatus.None || state == PlayRTCDataStatus.Closed) {
            return dc.getLabel();
        }
        return null;
    }

    /**
     * text 데이터를 보낸다.
     *
     * @param text text 데이터
     * @param observer
     * @return Data의 고유 id
     */
    public long sendText(String text, PlayRTCSendDataObserver observer) {
        // The id is the wall-clock time in milliseconds and is also passed to the send observer
        // callbacks, so the caller can match progress, success and error reports to this send.
        long id = System.currentTimeMillis();

        Logger.i(Logger.CF, LOG_TAG, "sendText text[%d][%s]", text.length(), text);

        dc.sendTextData(id, text, observer);
        return id;
    }
    
    /**
     * byte 데이터를 보낸다.
     
     * @param bytes 보낼 bytes 데이터
     * @param mime bytes 데이터 종류
     * @param observer Data Observer
     * @return Data의 고유 id
     */
    public long sendByte(byte[] bytes, String mime, PlayRTCSendDataObserver observer) {
        long id = System.currentTimeMillis();

        // Only the length and MIME type are logged, not the payload.
        Logger.i(Logger.CF, LOG_TAG, "sendByte bytes[%d] mimeType[%s]", bytes.length, mime);
        dc.sendByteData(id, bytes, mime, observer);
        
        return id;
    }
    
    /**
     * file 데이터 보낸다
     * @param file 보낼 file 데이터
     * @return Data의 고유 id
     * @param observer Data Observer
     */
    public long sendFile(File file, PlayRTCSendDataObserver observer) {    	
        long id = System.currentTimeMillis();

        Logger.i(Logger.CF, LOG_TAG, "sendFile File f[%s]", file.getAbsolutePath());
        // The whole File is handed to the channel; splitting it and reporting progress happen in
        // the channel through the observer.
        dc.sendFileData(id, file, observer);
        
        return id;
    }
    
    /**
     * InputStream 데이터 보낸다
     * @param iStream 보낼  InputStream 데이터
     * @param fileName 파일이름
     * @param observer Data Observer
     * @return Data의 고유 id
     */
    public long sendFile(InputStream iStream, String fileName, PlayRTCSendDataObserver observer) {    	
    	long id = System.currentTimeMillis();
    	
    	Logger.i(Logger.CF, LOG_TAG, "sendFile InputStream fileName[%s]", fileName);
    	// The stream is passed on as given, and fileName is sent in place of a file path.
    	dc.sendFileData(id, iStream, fileName, observer);
    	
    	return id;
    }

    //--------------------------------------------------------------------------------------------
    // Callback WebRTCDataChannel
    //--------------------------------------------------------------------------------------------

    /** 수신 중인 데이터 버퍼 (key: 데이터 id) */
    private Hashtable<String, PlayRTCDataChannelRecvBuffer> bufferMap = new Hashtable<String, PlayRTCDataChannelRecvBuffer>();

    /**
     * The channel state is mapped one to one onto PlayRTCDataStatus, but only while an event
     * observer is set. Without one, the state field keeps its last value. The observer gets the
     * peerId stored at construction, not the parameter.
     */
    public void onDataChannelChange(final String peerId, final String label, final WebRTCDataChannel.WebRTCDataChannelState newState) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelChange peerId[%s label[%s] newState[%s]...", peerId, label, newState);
        
        if(dcObserver != null) {
        	if (newState == WebRTCDataChannel.WebRTCDataChannelState.NONE) state = PlayRTCDataStatus.None;
            if (newState == WebRTCDataChannel.WebRTCDataChannelState.CONNECTING) state = PlayRTCDataStatus.Connecting;
            if (newState == WebRTCDataChannel.WebRTCDataChannelState.OPEN) state = PlayRTCDataStatus.Open;
            if (newState == WebRTCDataChannel.WebRTCDataChannelState.CLOSING) state = PlayRTCDataStatus.Closing;
            if (newState == WebRTCDataChannel.WebRTCDataChannelState.CLOSED) state = PlayRTCDataStatus.Closed;
            dcObserver.onStateChange(PlayRTCDataImpl.this, this.peerId, peerUid, state);
        }
    }

    public void onDataChannelReceiveHeader(final String peerId, final String label, final long id, final DataChannelHeader header) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelReceiveHeader peerId[%s] label[%s] id[%s] header[%s]...", peerId, label, String.valueOf(id), header.toString());
        if (dcObserver != null) {
        	// The timer restarts on every header, so with overlapping transfers the elapsed time
        	// counts from the latest one.
        	elapsedStart = System.currentTimeMillis();
        	
            final PlayRTCDataHeaderImpl dataHeader = new PlayRTCDataHeaderImpl(id, header.getSize(), header.getCount(), header.getType(), header.getFileName(), header.getMimeType());
            // The numeric id becomes the map key; for example, id 42 becomes "42", the key that
            // the chunk and finish callbacks look up.
            final String key = String.valueOf(id);

            PlayRTCDataChannelRecvBuffer recvBuffer = new PlayRTCDataChannelRecvBuffer();
            // The header is kept in the buffer so that the chunk and finish handlers can read the
            // size, type and file name without the original DataChannelHeader.
            recvBuffer.setHeader(dataHeader);

            // startedFileRecv is a single flag for the whole channel and is reset on every header;
            // the finish handler takes it for its own transfer before the next header arrives.
            startedFileRecv = false;
            // type 1: file
            if(header.getType() == DataChannelHeader.DATA_TYPE_BINARY) {
                String fileName = header.getFileName();
                // A binary header without a file name leaves the flag false, so it is received as
                // plain bytes and no file log is written at finish.
                startedFileRecv = !TextUtils.isEmpty(dataHeader.getFileName());

                // A file is written only when a file name is present and the receiver asked for
                // File mode; in every other case chunks are collected in memory.
                if(!TextUtils.isEmpty(fileName) && recvMode == PlayRTCFileReveType.File) {
                    String packageName = context.getContext().getApplicationInfo().packageName;
                    String writeDir = "";

                    String status = Environment.getExternalStorageState();
                    // Mounted external storage gets the app's folder under Android/data; otherwise
                    // the internal files directory is used.
                    if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                        writeDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/files";
                    } else {
                        writeDir = context.getContext().getFilesDir().getAbsolutePath();
                    }
                    Log.d(LOG_TAG, "File[" + fileName + "]");
                    File dir = new File(writeDir);
                    // Missing parent directories are created; if the folder already exists, mkdirs
                    // does nothing.
                    dir.mkdirs();

                    // keep only the name part so the peer cannot write outside dir
                    File f = new File(dir.getAbsoluteFile() + "/" + new File(fileName).getName());
                    // The writer is opened at header time, so the chunk handler can append to it
                    // at once.
                    recvBuffer.createFileWriter(f);
                    Log.d(LOG_TAG, "FilePath[" + f.getAbsolutePath() + "]");
                }
            }            
            // A second header with the same id replaces the earlier buffer in the map.
            bufferMap.put(key, recvBuffer);
        }
    }

    public void onDataChannelReceiveText(final String peerId, final String label, final long id, final int index, final int byteSize, final String str) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelReceiveData peerId[%s] label[%s] id[%s] index[%d] text[%s]...", peerId, label, String.valueOf(id), index, str);
        if (dcObserver != null) {
            String key = String.valueOf(id);
            // A text chunk whose id had no header, or whose transfer has already finished, finds
            // no buffer and is ignored.
            final PlayRTCDataChannelRecvBuffer recvBuffer = bufferMap.get(key);
            if(recvBuffer != null) {
                final PlayRTCDataHeaderImpl dataHeader = recvBuffer.getHeader();
                // The string is turned back into bytes with the platform default charset, and
                // byteSize is passed along unchanged.
                recvBuffer.appendDataBuffer(byteSize, str.getBytes());
                
                TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						// The appended size is read when the posted runnable runs, so it may
						// already include chunks that arrived later.
						dcObserver.onProgress(PlayRTCDataImpl.this, peerId, peerUid, index, recvBuffer.getAppendSize(), dataHeader);
					}
				});
            }
        }
    }
    
    public void onDataChannelReceiveData(final String peerId, final String label, final long id, final int index, final int byteSize,  final byte[] buffer) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelReceiveData peerId[%s] label[%s] id[%s] index[%d] buffer[%d]...", peerId, label, String.valueOf(id), index, buffer.length);
        if (dcObserver != null) {
            String key = String.valueOf(id);
            final PlayRTCDataChannelRecvBuffer recvBuffer = bufferMap.get(key);
            if(recvBuffer != null) {
                final PlayRTCDataHeaderImpl dataHeader = recvBuffer.getHeader();
                // This is the same test as in the header handler, so the file branch runs only
                // when that handler opened a file writer.
                if(!TextUtils.isEmpty(dataHeader.getFileName()) && recvMode == PlayRTCFileReveType.File) {
                    recvBuffer.appendFileWrite(byteSize, buffer);
                } else {
                    recvBuffer.appendDataBuffer(byteSize, buffer);
                }

                // The size is captured before posting, so each progress report shows the total as
                // of this chunk.
                final long recvSize = recvBuffer.getAppendSize();
                TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						dcObserver.onProgress(PlayRTCDataImpl.this, peerId, peerUid, index, recvSize, dataHeader);
					}
				});
            }
        }
    }

    public void onDataChannelFinishLoading(final String peerId, final String label, final long id) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelFinishLoading peerId[%s label[%s] id[%s] ...", peerId, label, String.valueOf(id));
     
        // 로그확인용
        if(context.isDevMode()) {
        	// This is measured only in dev mode and is shown as a long toast on the
        	// TaskSynchronizer thread.
        	final long elapsedTime = System.currentTimeMillis() - elapsedStart;
        	TaskSynchronizer.post(new Runnable() {
				@Override
				public void run() {
					Toast logToast = Toast.makeText(context.getContext(), "elasedTime = " + elapsedTime, Toast.LENGTH_LONG);
		        	logToast.show();
				}
			});
        }
        
        if (dcObserver != null) {
            String key = String.valueOf(id);
            // Removing the buffer before delivery means any chunk that arrives later with this id
            // is dropped.
            final PlayRTCDataChannelRecvBuffer recvBuffer = bufferMap.remove(key);
            if(recvBuffer != null) {
            	// The flag is read and cleared when the finish arrives, so a header that comes in
            	// before the posted runnable runs does not change this transfer's result.
            	final boolean fileRecv = startedFileRecv;
            	startedFileRecv = false;
            	TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						PlayRTCDataHeaderImpl dataHeader = recvBuffer.getHeader();
						byte[] bytes = null;
	
						// The "200" log entry uses the size declared in the header, not the number
						// of bytes counted on arrival.
						if (fileRecv) {
	                        DataChannelLogParameter parameter = getLogParameter("200", dataHeader.getSize());
	                        Logger.s(parameter.getPayloadData());
	                    }
		                
	                    if(fileRecv && recvMode == PlayRTCFileReveType.File) {
	                        // In File mode, onMessage receives the bytes of
	                        // recvBuffer.getFileAbsoluteFile() instead of the in-memory buffer,
	                        // which stays empty for file chunks.
	                        bytes = recvBuffer.getFileAbsoluteFile().getBytes();
	                    } else {
	                        bytes = recvBuffer.getByteArray();
	                    }
	                    
	                    dcObserver.onMessage(PlayRTCDataImpl.this, peerId, peerUid, dataHeader, bytes);
	                    // The buffer is closed only after the observer returns, so onMessage can
	                    // still use it.
	                    recvBuffer.close();
					}
				});
            }
        }
    }

    public void onDataChannelSendingReady(final String peerId, final String label, final long id, PlayRTCSendDataObserver observer) {
        // Readiness is logged only; the per-send observer is not notified.
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelSendingReady peerId[%s] label[%s] id[%s]...", peerId, label, String.valueOf(id));
        
    }

    public void onDataChannelSending(final String peerId, final String label, final long id, long size, long send, long index, long count, PlayRTCSendDataObserver observer) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelSending peerId[%s] label[%s] id[%s] size[%s] send[%s]...", peerId, label, String.valueOf(id), String.valueOf(size), String.valueOf(send));
        if (observer != null) {
            // The observer receives the bytes sent so far before the total size, the reverse of
            // this method's parameter order.
            observer.onSending(this, peerId, peerUid, id, send, size, index, count);
        }
    }

    public void onDataChannelFinishSending(final String peerId, final String label, final long id, final long fileSize, PlayRTCSendDataObserver observer) {
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelFinishSending peerId[%s] label[%s] id[%s]...", peerId, label, String.valueOf(id));
        if (observer != null) {
            // fileSize comes from the channel as it is; success goes only to the observer passed
            // with that send.
            observer.onSuccess(this, peerId, peerUid, id, fileSize);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Error Handling
    //--------------------------------------------------------------------------------------------

    public void onDataChannelError(String peerId, String label, final long id, int code, String desc) {
        PlayRTCDataCode errCode = getPlayRTCDataCode(code);
        // A "601" log entry with size 0 is written only if the latest header began a named binary
        // transfer.
        if (startedFileRecv) {
            DataChannelLogParameter parameter = getLogParameter("601", 0);
            Logger.s(parameter.getPayloadData());
        }
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelError peerId[%s label[%s] id[%s] code[%s] desc[%s]...", peerId, label, String.valueOf(id), errCode, desc);
        if (dcObserver != null) {
            // The raw channel code and description go to closeObserver first; the event observer
            // then gets the mapped code.
            closeObserver.onDataChannelError(peerId, label, code, desc);
            // The observer's description is the mapped enum's name, not the channel's desc text.
            dcObserver.onError(PlayRTCDataImpl.this, peerId, peerUid, id, errCode, String.valueOf(errCode));
        }
    }

    public void onDataChannelSendError(final String peerId, final String label, final long id, int code, String desc, PlayRTCSendDataObserver observer) {
    	final PlayRTCDataCode errCode = getPlayRTCDataCode(code);
        Logger.i(Logger.CF, LOG_TAG, "onDataChannelSendError peerId[%s label[%s] id[%s] code[%s] desc[%s]...", peerId, label, String.valueOf(id), errCode, desc);
        if (observer != null) {
            // Send errors go only to the observer of that send, not to closeObserver or the event
            // observer.
            observer.onError(PlayRTCDataImpl.this, peerId, peerUid, id, errCode, String.valueOf(errCode));
        }
    }
    
    private PlayRTCDataCode getPlayRTCDataCode(int code) {
		PlayRTCDataCode errCode = PlayRTCDataCode.None;
    	// This maps four channel error codes one to one; any other code, and an observer error on
    	// receive, becomes PlayRTCDataCode.None. For example, DC_ERROR_FILE becomes FileIO.
    	if (code == WebRTCDataChannel.DC_ERROR_NOTOPEN) {
    		errCode = PlayRTCDataCode.NotOpen;
        } else if (code == WebRTCDataChannel.DC_ERROR_FILE) {
        	errCode = PlayRTCDataCode.FileIO;
        } else if (code == WebRTCDataChannel.DC_ERROR_PARSE) {
        	errCode = PlayRTCDataCode.ParseFail;
        } else if (code == WebRTCDataChannel.DC_ERROR_SEND) {
        	errCode = PlayRTCDataCode.SendFail;
        }
		return errCode;
	}

	private DataChannelLogParameter getLogParameter (String resultCode, long fileRcvSize)
    {
        WebRTCPeer.PeerType peerType = dc.getPeerType();
        // The token and channel ids come from the context config each time the parameter is
        // filled.
        DataChannelLogParameter param = Logger.getDataChannelLogParameter();
        param.setTokenId(context.getConfig().getChannelToken());
        param.setChannelId(context.getConfig().getChannelId());
        param.setResultCode(resultCode);
        // The side that created the offer is logged as "caller"; any other peer type is logged as
        // "callee".
        param.setCallType(peerType == WebRTCPeer.PeerType.OFFER ? "caller" : "callee");
        param.setFileRecvSize(fileRcvSize);
        return param;
    }

}
