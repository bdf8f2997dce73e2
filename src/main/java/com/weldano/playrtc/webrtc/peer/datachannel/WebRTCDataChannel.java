package com.weldano.playrtc.webrtc.peer.datachannel;

import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class WebRTCDataChannel implements DataChannelObserver.IDataChannelEvent
{
	public enum WebRTCDataChannelState
	{
		NONE, CONNECTING, OPEN, CLOSING, CLOSED
	}
	
	// Log
	private static final String LOG_TAG = WebRTCDataChannel.class.getSimpleName();

	// WebRTCDataChannel 오류코드 정의.
	public static final int DC_ERROR_NOTOPEN = 3001;
	public static final int DC_ERROR_SEND = 3010;
	public static final int DC_ERROR_FILE = 3020;
	public static final int DC_ERROR_PARSE = 3030;
	
	private PlayRTCContext context = null;
	
	private String label = "datachannel";
	private DataChannel dc = null;
	private String peerId = null;

	private WebRTCPeer.PeerType peerType = WebRTCPeer.PeerType.OFFER;

	
	private DataChannelObserver dcObserver = null;
	private WebRTCDataChannelEvent dcEventObserver = null;
	
	// 메시지 알림에 사용되는 핸들러
	private static final int MSG_HANDLER_SEND_ERROR = 1;
	/**
	 * MSG_HANDLER_SEND_READY has the same value as MSG_HANDLER_SEND_ERROR. ResultHandler only acts
	 * on that value, as a send error.
	 */
	private static final int MSG_HANDLER_SEND_READY = 1;
	private static final int MSG_HANDLER_SENDING = 2;
	private static final int MSG_HANDLER_SENDED = 3;
	
	private static final int SEND_TYPE_TEXT = 1;
	private static final int SEND_TYPE_BINARY = 2;
	private static final int SEND_TYPE_FILE = 3;
	private static final int SEND_TYPE_FSTREAM = 4;

	private ResultHandler mProcessHandler = null;
	
	// 전송 쓰레드 및 전송 데이터 목록 관리
	private Thread sendThread = null;
	private volatile boolean stopedThread = true;
	// Held by the send thread while it uses the channel and by dispose() while it releases it.
	private final Object dcLock = new Object();
	LinkedList<SendItem> sendItemList = new LinkedList<WebRTCDataChannel.SendItem>();
	 
	private long sendSize = 0;
	
	private long waitSleep = 20;// 데이터 전송 시 WaitSleep을 지정 함.
	

	
	/*******************************************************************************************************
	 * 내부 전용 클래스 정의.
	 ********************************************************************************************************
	 */
	private class SendItem
	{
		public int sendType = SEND_TYPE_TEXT;
		public long sendId = 0;
		public long sendSize = 0;
		public String text = null;
		public byte[] bytes = null;
		public File f = null;
		public InputStream istream = null;
		public String fileName = null;
		public String mimeType = null;
		public PlayRTCSendDataObserver observer = null;
		
	}
	
	
	//메시지 전달
	private class NotiMsgObject
	{
		public WebRTCDataChannelEvent listener = null;
		public String peerId = "";
		public long id = 0;
		public String label = "";
		public long total = 0;
		public long send = 0;
		public int code = -1;
		public String desc = null;
		public PlayRTCSendDataObserver observer = null;
	}	
	
	
	// 전송 오류 이벤트 노티 처리를 위한 메시지 핸들러.
	static class ResultHandler extends Handler
	{
		private WeakReference<WebRTCDataChannelEvent> mObserver = null;

		public void setObserver(WebRTCDataChannelEvent observer)
		{
			this.mObserver = new WeakReference<WebRTCDataChannelEvent>(observer);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// The observer is held weakly, so errors posted after the listener is collected are
			// dropped silently. setObserver must run before any error is posted, or mObserver is
			// null here.
			WebRTCDataChannelEvent observer = mObserver.get();
			NotiMsgObject obj = (NotiMsgObject)msg.obj;
			if (msg.what == MSG_HANDLER_SEND_ERROR)
			{
				if (observer != null)
				{
					try
					{
						observer.onDataChannelSendError(obj.peerId, obj.label, obj.id, obj.code, obj.desc, obj.observer);						
					}
					catch(Exception e)
					{
						
					}
				}
			}
		}
	};

	
	
	/*******************************************************************************************************
	 * 생성자 및 사용자 인터페이스 핸들러 정의.
	 ********************************************************************************************************
	 */
	public WebRTCDataChannel(PlayRTCContext context, PeerConnection pc, 
			WebRTCPeer.PeerType peerType, String peerId, String label, boolean rtpdata)
	{
        this.context = context;
        
		this.peerId = peerId;
		this.peerType = peerType;
		this.label = label;
		
		dc = createDataChannel(pc, label, rtpdata);
		
		this.mProcessHandler = new ResultHandler();
	}
	
	public WebRTCDataChannel(PlayRTCContext context, WebRTCPeer.PeerType peerType, String peerId, DataChannel dc, String label)
	{
        this.context = context;
        
		this.peerId = peerId;
		this.peerType = peerType;

		this.dc = dc;
		this.label = label;
		
		setRegisterObserver(dc, label);
		
		this.mProcessHandler = new ResultHandler();	
	}	
	
	public void setWebRTCDataChannelObserver(WebRTCDataChannelEvent l)
	{
		this.dcEventObserver = l;
		mProcessHandler.setObserver(l);
	}
	
	public String getPeerId()
	{
		return this.peerId;
	}
	
	public String getLabel()
	{
		return this.label;
	}
	
	public WebRTCPeer.PeerType getPeerType()
	{
		return this.peerType;
	}
	
	
	/*******************************************************************************************************
	 * Public Methdo 구현
	 ********************************************************************************************************
	 */	
    /**
     * 더 이상 사용 하지 않을 data-channel에 대해 자원 해지 시 호출 된다.
     */
	public void dispose()
	{
		// Stopping under the queue lock keeps a concurrent poll from picking up an item after the
		// clear. The send thread checks the flag between fragments and ends its current item
		// early.
		synchronized(sendItemList)
		{
			stopedThread = true;
			sendItemList.clear();	
		}
		
		// The send thread touches the channel only under dcLock and while not stopped, so it
		// never uses a released channel.
		synchronized(dcLock)
		{
			if (this.dc == null) return;
			
			this.dc.unregisterObserver();
			this.dc.dispose();
			this.dc = null;	
			this.dcObserver = null;
		}
	}

	
    /**
     * 현재 data-channel의 상태를 얻는다.
     */
	public WebRTCDataChannelState getState()
	{
		// With no channel or no observer, the state is reported as CLOSED.
		if (this.dc != null && this.dcObserver != null)
		{
			DataChannel.State state = dcObserver.getState();
			return makeWebRTCDataChannelState(state);
		}
		
		return makeWebRTCDataChannelState(DataChannel.State.CLOSED);
	}	

	
    /**
     * data 전송을 처리 하는 쓰레드를 실행 한다.
     */
	private synchronized void runThread()
	{
		// A new thread is started only when none exists or the current one has marked itself
		// stopped. stopedThread is cleared before the thread starts, so a second call (the app's
		// send and the channel opening race) cannot start a second thread.
		if (sendThread != null && !stopedThread) return;
		stopedThread = false;
		
		sendThread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				while(true)
				{
					if (stopedThread) break;
					if (Thread.currentThread().isInterrupted()) break;
					// While the channel is not open, this loop spins without sleeping until the
					// state changes. onStateChange restarts the thread when the channel opens with
					// items still queued.
					// dispose() may clear the observer at any time, so it is read once.
					DataChannelObserver observer = dcObserver;
					if (dc == null || observer == null || observer.getState() != DataChannel.State.OPEN) continue;
					
					// send logic
					SendItem item = null;
					synchronized(sendItemList)
					{
						item = sendItemList.poll();
						// The thread exits once the queue is empty. It gives up its place under the
						// queue lock, so a send call that queues after this poll finds no thread and
						// starts a fresh one through runThread.
						if (item == null && sendThread == Thread.currentThread())
						{
							stopedThread = true;
							sendThread = null;
						}
					} 
					
					if (item == null) break;
					
					dcEventObserver.onDataChannelSendingReady(peerId, label, item.sendId, item.observer);
					
					boolean bResult = false;
					if (item.sendType == SEND_TYPE_TEXT) { bResult = sendTextData(item); }
					else if (item.sendType == SEND_TYPE_BINARY){ bResult = sendByteData(item); }
					else if (item.sendType == SEND_TYPE_FILE) { bResult = sendFileData(item); }	
					else if (item.sendType == SEND_TYPE_FSTREAM) { bResult = sendFileStreamData(item); }
					
					if (bResult) dcEventObserver.onDataChannelFinishSending(peerId, label, item.sendId, item.sendSize, item.observer);
					
					// This is a fixed 400 ms pause between queued items, whatever their size.
					sleep(400);
					
				}
				// end while
				
				synchronized(sendItemList)
				{
					// A thread started after this one left its loop keeps its place.
					if (sendThread == Thread.currentThread())
					{
						stopedThread = true;
						sendThread = null;
					}
				}							
			}	
		});	
		
		sendThread.start();
	}
	
	
    /**
     * 텍스트 데이터를 전송 한다.
     * sendId 단위로 데이터는 분할되어 전송 되고 전송 상태에 대한 이벤트를 받을수 있다.
     */
	public boolean sendTextData(long sendId, String text, PlayRTCSendDataObserver observer)
	{
		Logger.d(Logger.CF, LOG_TAG, "sendTextData id[%s] len[%d] [%s]", String.valueOf(sendId), text.length(), text);	
		
		if (this.dc == null || this.dcObserver.getState() != DataChannel.State.OPEN)
		{
			Logger.d(Logger.CF, LOG_TAG, "data-channel not opened...");	
			notifySendError(sendId, DC_ERROR_NOTOPEN, "data-channel not opened", observer); //텍스트 전송 실패.
			return false;
		}
		
		final SendItem item = new SendItem();
		item.sendType = SEND_TYPE_TEXT;
		item.sendId = sendId;
		item.text = text;
		item.observer = observer;
		
		//큐에 추가. 전송 쓰레드 실행
		synchronized(sendItemList)
		{
			sendItemList.add(item);	
		}		
		if (this.sendThread == null){ runThread(); }
		
		return true;
	}	
	
	
	/**
	 * 바이트 데이터를 전송 한다.
	 * sendId 단위로 데이터는 분할되어 전송 되고 전송 상태에 대한 이벤트를 받을수 있다.
     * @param sendId 전송 하고자 하는 바이트 데이터의 고유 sendId
     * @param bytes 바이트 데이터
     * @param mimeType mime-type 정보. ex) image/png
     * @param observer 이벤트 받을 옵잭트 지정. PlayRTCSendDataObserver 구현 해야 한다.
     * @return 데이터 전송 가능 여부 true/false
	 */
	public boolean sendByteData(long sendId, byte[] bytes, String mimeType, PlayRTCSendDataObserver observer)
	{
		Logger.d(Logger.CF, LOG_TAG, "sendByteData id[%s] len[%s] mimeType[%s]", 
				String.valueOf(sendId), String.valueOf(bytes.length), mimeType);

		// This is the same 256-byte limit as the mimeType header field, checked before queueing so
		// the caller gets an error at once.
		if (mimeType != null && mimeType.getBytes().length > FragmentHeader.DATA_MIMETYPEE_SIZE)
		{
			Logger.e(Logger.CF, LOG_TAG, "datachannel send. mimeType invalid param...");
			notifySendError(sendId, DC_ERROR_SEND, "send fail", observer);//전송 실패. 잘못된 mime-type 정보. 
			return false;
		}		
		
		if (this.dc == null || this.dcObserver.getState() != DataChannel.State.OPEN)
		{
			Logger.e(Logger.CF, LOG_TAG, "channel not opened...");
			notifySendError(sendId, DC_ERROR_NOTOPEN, "channel not opened", observer);//전송 실패.바이트 데이터 전송 실패.
			return false;
		}		
		
		final SendItem item = new SendItem();
		item.sendType = SEND_TYPE_BINARY;
		item.sendId = sendId;
		item.bytes = bytes;
		item.mimeType = mimeType == null ? "": mimeType;
		item.observer = observer;
		
		//큐에 추가. 전송 쓰레드 실행
		synchronized(sendItemList)
		{
			sendItemList.add(item);	
		}		
		if (this.sendThread == null){ runThread(); }
		
		return true;		
	}
	
	
	/**
	 * 화일 데이터를 전송하는 API이다.
	 * sendId 단위로 데이터는 분할되어 전송 되고 전송 상태에 대한 이벤트를 받을수 있다.
	 * @param sendId 전송 하고자 하는 화일 데이터의 고유 sendId
	 * @param f 전송할 화일 객체 지정
	 * @param observer 이벤트 받을 옵잭트 지정. PlayRTCSendDataObserver 구현 해야 한다.
	 * @return 데이터 전송 가능 여부 true/false
	 */
	public boolean sendFileData(long sendId, File f, PlayRTCSendDataObserver observer)
	{
		Logger.d(Logger.CF, LOG_TAG, "sendFileData id[%s] f[%s]", 
				String.valueOf(sendId), f.getAbsoluteFile());
		
		String fileName = f.getName();		
		
		if (this.dc == null || this.dcObserver.getState() != DataChannel.State.OPEN)
		{
			Logger.e(Logger.CF, LOG_TAG, "channel not opened...");
			notifySendError(sendId, DC_ERROR_NOTOPEN, "channel not opened", observer);//전송 실패.화일 데이터 전송 실패.
			return false;
		}
		
		String mimeType = "";
		int pos = fileName.lastIndexOf(".");
		if (pos != -1)
		{
			String fileExt = fileName.substring(pos+1);
			mimeType = getMimeTypeFromExtension(fileExt);
		}
		
		final SendItem item = new SendItem();
		item.sendType = SEND_TYPE_FILE;
		item.sendId = sendId;
		item.f = f;
		item.mimeType = mimeType;
		item.observer = observer;
			
		//큐에 추가. 전송 쓰레드 실행
		synchronized(sendItemList)
		{
			sendItemList.add(item);	
		}		
		if (sendThread == null) runThread();
		
		return true;
	}
	
	
	/**
	 * InputStream 객체 형태로 얻은 화일 데이터를 전송한다.
	 * sendId 단위로 데이터는 분할되어 전송 되고 전송 상태에 대한 이벤트를 받을수 있다.
	 * @param sendId 전송 하고자 하는 스트림 데이터의 고유 sendId
	 * @param istream 전송할 화일 스트림 객체 지정
	 * @param fileName 전송할 화일명 지정 (mimeType 결정용)
	 * @param observer 이벤트 받을 옵잭트 지정. PlayRTCSendDataObserver 구현 해야 한다.
	 * @return 데이터 전송 가능 여부 true/false
	 */
	public boolean sendFileData(long sendId, InputStream istream, String fileName, PlayRTCSendDataObserver observer)
	{
		Logger.d(Logger.CF, LOG_TAG, "sendFileData id[%s] InputStream[%s]", 
				String.valueOf(sendId), fileName);
		
		if (istream == null)
		{
			Logger.e(Logger.CF, LOG_TAG, "InputStream is null...");
			notifySendError(sendId, DC_ERROR_FILE, "InputStream is null", observer); //전송 실패. 화일 전달 오류.
			return false;
		}		
		
		if (this.dc == null || this.dcObserver.getState() != DataChannel.State.OPEN)
		{
			Logger.e(Logger.CF, LOG_TAG, "channel not opened...");
			notifySendError(sendId, DC_ERROR_NOTOPEN, "channel not opened", observer); //전송 실패.화일 데이터 전송 실패.
			return false;
		}
		
		String mimeType = "";
		int pos = fileName.lastIndexOf(".");
		if (pos != -1)
		{
			String fileExt = fileName.substring(pos+1);
			mimeType = getMimeTypeFromExtension(fileExt);
		}		
		
		final SendItem item = new SendItem();
		item.sendType = SEND_TYPE_FSTREAM;
		item.sendId = sendId;
		item.istream = istream;
		item.fileName = fileName;
		item.mimeType = mimeType;
		item.observer = observer;
		
		//큐에 추가. 전송 쓰레드 실행
		synchronized(sendItemList)
		{
			sendItemList.add(item);	
		}		
		if (sendThread == null) runThread();
		
		return true;
	}	
	
	
	/*******************************************************************************************************
	 * Private Methdo 구현
	 ********************************************************************************************************
	 */	
	private boolean sendTextData(SendItem item)
	{
		long sendId = item.sendId;
		String text = item.text;
		
		Logger.d(Logger.CF, LOG_TAG, "sendTextData id[%s] len[%d] [%s]", String.valueOf(sendId), text.length(), text);	
		
		byte[] bytes = getSendDataChannelTextBytes(text);
		
		long dataLen = bytes.length;
		
		//전송 헤더를 얻는 로직. 전송 헤더 관련 처리. 큰 데이터 인경우 분할 한다. 
		FragmentHeader[] headers = getDataHeaderInfo(sendId, bytes, false, null, null);
		int fragCnt = headers.length;
		
		int srcOffset = 0;
		int headerSize = 0;
		sendSize = 0;
		int i = 0;
		for(i=0; i < fragCnt; i++)
		{
			if (stopedThread) break;
			if (Thread.currentThread().isInterrupted()) break;
			
			FragmentHeader header = headers[i];			
			Logger.d(Logger.CF, LOG_TAG, "FragmentHeader[%d] %s", i, header.toPrintString());
			
			headerSize = getHeaderSize(header.getHeaderType(), header.getDataType());
			
			sendSize += header.getFragSize();
			
			int bufSize = headerSize + header.getFragSize();
			
			ByteBuffer buffer = ByteBuffer.allocate(bufSize);
			setFragHeaderData(buffer, header); //전송 헤더 설정 함
			
			// 데이터 설정
			buffer.put(bytes, srcOffset, header.getFragSize());
			srcOffset += header.getFragSize();					
			buffer.position(0);
			
			DataChannel.Buffer buf = new DataChannel.Buffer(buffer, true);
			buffer = null;
			
			synchronized(dcLock)
			{
				if (!waitUntilDrained()) break;
				
				//데이터를 전송 한다. 에러 처리와 전송 이벤트 노티 처리.
				boolean bResult = dc.send(buf);
				if (!bResult)
				{
					Logger.e(Logger.CF, LOG_TAG, "datachannel send. fail...");
					notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패.
					// Setting i to -1 makes the final i == fragCnt check fail. A loop that stops
					// through the stop or interrupt checks also returns false.
					i = -1;
					break;
				}
				
				// For text, the reported total is the encoded byte length (2 per char), not the char
				// count.
				item.sendSize = dataLen;
				dcEventObserver.onDataChannelSending(peerId, label, sendId, dataLen, sendSize, i, fragCnt, item.observer);
			}
			
		}   // end for
		
		if (i == fragCnt) return true;
		return false;
	}
	
	
	// 바이트 데이터를 전송한다. 내부 전송 용
	public boolean sendByteData(SendItem item)
	{
		long sendId = item.sendId;
		byte[] bytes = item.bytes;

		String mimeType = item.mimeType;
		if (mimeType != null && mimeType.getBytes().length > FragmentHeader.DATA_MIMETYPEE_SIZE)
		{
			Logger.e(Logger.CF, LOG_TAG, "datachannel send. mimeType invalid param...");
			notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패. 잘못된 mime-type 정보. 
			return false;
		}		
		
		long dataLen = bytes.length;
		
		//전송 헤더를 얻는 로직. 전송 헤더 관련 처리. 큰 데이터 인경우 분할 한다. 
		FragmentHeader[] headers = getDataHeaderInfo(sendId, bytes, true, null, mimeType);
		int fragCnt = headers.length;		
		
		int srcOffset = 0;
		int headerSize = 0;
		sendSize = 0;
		int i = 0;
		for(i=0; i < fragCnt; i++)
		{
			if (stopedThread) break;
			if (Thread.currentThread().isInterrupted()) break;
			
			FragmentHeader header = headers[i];
			
			headerSize = getHeaderSize(header.getHeaderType(), header.getDataType());			
			
			sendSize += header.getFragSize();
			
			int bufSize = headerSize + header.getFragSize();
			
			ByteBuffer buffer = ByteBuffer.allocate(bufSize);
			setFragHeaderData(buffer, header); //전송 헤더 설정 함
			
			// 데이터 설정
			buffer.put(bytes, srcOffset, header.getFragSize());
			srcOffset += header.getFragSize();					
			buffer.position(0);
			
			DataChannel.Buffer buf = new DataChannel.Buffer(buffer, true);
			buffer = null;
			
			synchronized(dcLock)
			{
				if (!waitUntilDrained()) break;
				
				//데이터를 전송 한다. 에러 처리와 전송 이벤트 노티 처리.
				boolean bResult = dc.send(buf);
				if (!bResult)
				{
					Logger.e(Logger.CF, LOG_TAG, "datachannel send. fail...");
					notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패.
					i = -1;
					break;
				}
				
				item.sendSize = dataLen;
				dcEventObserver.onDataChannelSending(peerId, label, sendId, dataLen, sendSize, i, fragCnt, item.observer);
			}
		}
		// end for
		
		if (i == fragCnt) return true;
		return false;
		
	}
	
	
	
	/*
	 * File을 전송하기 위한 메소드. File 객체를 받아서 전송한다.
	 */
	private boolean sendFileData(SendItem item)
	{		
		long sendId = item.sendId;
		File f = item.f;
		
		String fileName = f.getName();
		
		String mimeType = item.mimeType;
		InputStream istream = null;
		
		try
		{
			istream = new FileInputStream(f);
		}
		catch (FileNotFoundException e)
		{
			Logger.e(Logger.CF, LOG_TAG, "datachannel send. file not found...");
			notifySendError(sendId, DC_ERROR_FILE, "file not found", item.observer); //전송 실패. File을 찾을수 없습니다.
			return false;
		}
		
		// The cast to int limits file sizes to 2 GB. The fragment plan comes from the length at
		// this moment, not from what read() later returns.
		int dataLen = (int) f.length();
		item.sendSize = dataLen;
		
		//전송 헤더를 얻는 로직. 전송 헤더 관련 처리. 큰 데이터 인경우 분할 한다. 
		FragmentHeader[] headers = getDataHeaderInfo(sendId, dataLen, true, fileName, mimeType);
		int fragCnt = headers.length;		
		
		byte[] bytes = null;
		int readLen = 0;
		int headerSize = 0;
		sendSize = 0;
		int i = 0;
		
		for(i=0; i < fragCnt; i++)
		{
			if (stopedThread) break;
			if (Thread.currentThread().isInterrupted()) break;
			
			FragmentHeader header = headers[i];
			
			headerSize = getHeaderSize(header.getHeaderType(), header.getDataType());
			int bufSize = header.getFragSize() + headerSize;	
			
			ByteBuffer buffer = ByteBuffer.allocate(bufSize);
			setFragHeaderData(buffer, header); //전송 헤더 설정 함
			
			// 데이터 설정
			bytes = new byte[bufSize];
			try
			{
				// read() may return fewer bytes than asked, so it is called until the fragment is
				// full or the file ends. A file that ends early leaves the rest of the fragment
				// zero, as the header states the planned fragSize.
				readLen = 0; //화일의 데이터를 읽는다.
				int n;
				while (readLen < header.getFragSize() && (n = istream.read(bytes, readLen, header.getFragSize() - readLen)) != -1) readLen += n;
			}
			catch(IOException e)
			{
				Logger.e(Logger.CF, LOG_TAG, "file read-tream %s", e.getLocalizedMessage());
				notifySendError(sendId, DC_ERROR_FILE, e.getLocalizedMessage(), item.observer);		
				
				try
				{
					istream.close();
				} 
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				
				return false;    //화일 읽기 오류                                                 
			}
			           
			buffer.put(bytes, 0, readLen);			
			buffer.position(0);
			
			DataChannel.Buffer buf = new DataChannel.Buffer(buffer, true);
			buffer = null;	
			
			synchronized(dcLock)
			{
				if (!waitUntilDrained()) break;
				
				boolean bResult = dc.send(buf); //화일을 전송 한다. 에러 처리와 전송 이벤트 노티 처리.
				if (!bResult)
				{
					notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패. File을 전송 할 수 없습니다.
					i = -1;
					break;
				}
				
				// Progress counts the bytes actually read, not the planned fragment size.
				sendSize += readLen;
				dcEventObserver.onDataChannelSending(peerId, label, sendId, dataLen, sendSize, i, fragCnt, item.observer);
			}
		}  // end for
		
		try
		{
			istream.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (i == fragCnt) return true;
		return false;
	}
	
	
	// 화일 스트림 데이터를 전송.
	private boolean sendFileStreamData(SendItem item)
	{
		long sendId = item.sendId;
		InputStream istream = item.istream;
		String fileName = item.fileName;
		String mimeType = item.mimeType;		
		
		if (istream == null)
		{
			Logger.e(Logger.CF, LOG_TAG, "InputStream is null...");
			notifySendError(sendId, DC_ERROR_FILE, "InputStream is null", item.observer); //전송 실패. 화일 전달 오류.
			return false;
		}
		
		int dataLen = 0;
		try
		{
			// available() is treated as the total stream length. For streams that report only
			// buffered bytes, the fragment plan and total size come out smaller than the real
			// data.
			dataLen = istream.available();
		} 
		catch (IOException e)
		{
			notifySendError(sendId, DC_ERROR_FILE, "filestream is not available", item.observer);
			return false;
		}
		
		item.sendSize = dataLen;
		
		//전송 헤더를 얻는 로직. 전송 헤더 관련 처리. 큰 데이터 인경우 분할 한다. 
		FragmentHeader[] headers = getDataHeaderInfo(sendId, dataLen, true, fileName, mimeType);
		int fragCnt = headers.length;		
		
		byte[] bytes = null;
		int readLen = 0;
		int headerSize = 0;
		sendSize = 0;
		int i = 0;
		
		for(i=0; i < fragCnt; i++)
		{
			if (stopedThread) break;
			if (Thread.currentThread().isInterrupted()) break;
			
			FragmentHeader header = headers[i];
			
			headerSize = getHeaderSize(header.getHeaderType(), header.getDataType());
			int fragSize = header.getFragSize();
			int bufSize = headerSize + fragSize;
			
			ByteBuffer buffer = ByteBuffer.allocate(bufSize);
			setFragHeaderData(buffer, header); //전송 헤더 설정 함
			
			// 데이터을 설정
			try
			{
				bytes = new byte[fragSize];				
				// The caller owns this stream. It is not closed here on success or on failure.
				// read() may return fewer bytes than asked, so it is called until the fragment is
				// full or the stream ends; a stream that ends early leaves the rest zero.
				readLen = 0;
				int n;
				while (readLen < fragSize && (n = istream.read(bytes, readLen, fragSize - readLen)) != -1) readLen += n;
			}
			catch(IOException e)
			{
				Logger.e(Logger.CF, LOG_TAG, "file read-tream %s", e.getLocalizedMessage());
				notifySendError(sendId, DC_ERROR_FILE, e.getLocalizedMessage(), item.observer);				
				return false;    //화일 읽기 오류                                                      
			}
			
			buffer.put(bytes, 0, readLen);			
			buffer.position(0);
			
			DataChannel.Buffer buf = new DataChannel.Buffer(buffer, true);
            buffer = null;
            bytes = null;
            
			synchronized(dcLock)
			{
				if (!waitUntilDrained()) break;
	            
				if (dc != null)
				{
					boolean bResult = dc.send(buf); //화일을 전송 한다. 에러 처리와 전송 이벤트 노티 처리.
					if (!bResult){
						Logger.e(Logger.CF, LOG_TAG, "datachannel send. fail...");
						notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패. File을 전송 할 수 없습니다.
						i = -1;
						break;
					}
					
					sendSize += readLen;
					dcEventObserver.onDataChannelSending(peerId, label, sendId, dataLen, sendSize, i, fragCnt, item.observer);
				}
				else
				{
					Logger.e(Logger.CF, LOG_TAG, "datachannel send. fail...");
					notifySendError(sendId, DC_ERROR_SEND, "send fail", item.observer);//전송 실패. File을 전송 할 수 없습니다.
					i = -1;
					break;
				}
			}
			
		}  // end for
		
		if (i == fragCnt) return true;
		return false;		
	}		
	

	
	/*******************************************************************************************************
	 * IDataChannelEvent 인터페이스  구현
	 ********************************************************************************************************
	 */	
	@Override
	public void onReceiveHeader(String label, long id, DataChannelHeader header)
	{
		if (this.dcEventObserver != null)
		{
			dcEventObserver.onDataChannelReceiveHeader(peerId, label, id, header);
		}
	}
	
	
	@Override
	public void onReceiveText(String label, long id, int index, int byteSize, String text)
	{
		if (this.dcEventObserver != null)
		{
			dcEventObserver.onDataChannelReceiveText(peerId, label, id, index, byteSize, text);
		}		
	}
	
	
	@Override
	public void onReceiveData(String label, long id, int index, int byteSize, byte[] buffer)
	{
		if (this.dcEventObserver != null)
		{
			dcEventObserver.onDataChannelReceiveData(peerId, label, id, index, byteSize, buffer);
		}		
	}
	
	
	@Override
	public void onFinishLoading(String label, long id)
	{
		if (this.dcEventObserver != null)
		{
			dcEventObserver.onDataChannelFinishLoading(peerId, label, id);
		}
	}	
	
	
	@Override
	public void onError(String label, long id, int code, String desc)
	{
		if (this.dcEventObserver != null)
		{
			dcEventObserver.onDataChannelError(peerId, label, id, code, desc);
		}		
	}	
	
	
	@Override
	public void onStateChange(String label, DataChannel.State state)
	{
		if (this.dcEventObserver != null)
		{
			// State
			WebRTCDataChannelState newState = makeWebRTCDataChannelState(state);
			dcEventObserver.onDataChannelChange(peerId, label, newState);
			
			// data-channel 오픈된 이후 전송할 요청된 데이터가 있으면 쓰레드로 전송 시작한다.
			synchronized(sendItemList)
			{
				//채널이 오픈 되는 시점에 전송 안된 아이템이 있으면 전송 처리. 큐에 있으므로 안될 일은 없지만 보완 로직이다.
				if ((state == DataChannel.State.OPEN) && sendItemList.size() > 0 )
				{
					runThread();
				}			
			}
		}		
	}	
	
	
	/*******************************************************************************************************
	 * 내부 메소드 구현
	 ********************************************************************************************************
	 */
	
	// data-channel을 생성하고 observer를 설정한다.
	private DataChannel createDataChannel(PeerConnection pc, String label, boolean rtpdata)
	{
		DataChannel.Init option = new DataChannel.Init();
		if (rtpdata){
			// Unordered mode uses maxRetransmits 0 and leaves maxRetransmitTimeMs unset, as the
			// engine rejects a channel with both limits set.
			option.ordered = false;
			option.maxRetransmits = 0;
			option.maxRetransmitTimeMs = -1;
			option.id = -1;
		}else{
			// Reliable mode asks for a fixed stream id of 1 with ordered delivery and up to 3
			// retransmits.
			option.ordered = true;					
			option.id = 1;
			option.maxRetransmits = 3;
		}
		
		DataChannel dc = pc.createDataChannel(label, option);
		setRegisterObserver(dc, label);
		return dc;
	}
	
	
	// data-channel에 observer를 등록한다.
	private void setRegisterObserver(DataChannel dc, String label)
	{
		// Only one observer is ever registered. A second call, even with another channel, is
		// ignored.
		if (this.dcObserver != null) return;
		
		dcObserver = new DataChannelObserver(dc, label, this);
		dc.registerObserver(dcObserver);
	}
	
	
	/**
	 * 확장자를 MIME-type을 얻는다.
	 * @param extension
	 * @return mimeType
	 */
	private static String getMimeTypeFromExtension(String extension)
	{
		String mimeType = "";
		
		if (extension != null)
		{
			MimeTypeMap map = MimeTypeMap.getSingleton();
			
			// "3ga" is mapped by hand to audio/3gpp. Any other extension goes to MimeTypeMap,
			// which may return null.
			if (extension.toLowerCase(Locale.ENGLISH).equals("3ga"))
			{
				mimeType = "audio/3gpp";
			}
			else
			{
				mimeType = map.getMimeTypeFromExtension(extension);
			}
		}
		
		return mimeType;
	}	
	
	
	/**
	 * Called under dcLock before each fragment: waits until the channel's outgoing buffer is fully
	 * drained, polling every waitSleep ms, so only one fragment is in flight at a time. Returns
	 * false when a dispose() meanwhile has stopped the thread, so the caller ends its loop before
	 * the channel is used again.
	 */
	private boolean waitUntilDrained()
	{
		while (!stopedThread && dc.bufferedAmount() > 0)
		{
			sleep(waitSleep);
		}
		return !stopedThread;
	}
	
	private void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}	
	
	
	// 전송 오류를 핸들러를 통해 알린다.
	private void notifySendError(long id, int code, String desc, PlayRTCSendDataObserver observer)
	{
		Message msg = mProcessHandler.obtainMessage(MSG_HANDLER_SEND_ERROR);
		
		NotiMsgObject obj = new NotiMsgObject();
		obj.listener = dcEventObserver;
		obj.peerId = peerId;
		obj.label = label;
		obj.id = id;
		obj.code = code;
		obj.desc = desc;
		obj.observer = observer;
		msg.obj = obj;
		
		// Errors are posted to the handler with a 100 ms delay, so they arrive after the caller
		// has received the false return value.
		mProcessHandler.sendMessageDelayed(msg, 100);
	}		
	

	// 헤더 타입과 데이터 타입에 따른 헤더 크기(바이트)
	private int getHeaderSize(int headerType, int dataType)
	{
		int headerSize = 0;
		if (headerType == FragmentHeader.DATA_HEADER_MASTER)
		{
			if (dataType == FragmentHeader.DATA_TYPE_BINARY){
				// Binary first-fragment header: id(8) + headerType(4) + totSize(8) + dataType(4) +
				// fileName(256) + mimeType(256) + fragCount(4) + fragIndex(4) + fragSize(4) = 548
				// bytes, matching the field order written by setFragHeaderData.
				headerSize = 8 + 4 + 8 + 4 + 256 + 256 + 4 + 4 + 4;
			}
			else{
				// Text first-fragment header leaves out the two 256-byte name fields:
				// 8+4+8+4+4+4+4 = 36 bytes.
				headerSize = 8 + 4 + 8 + 4 + 4 + 4 + 4;//9<<2
			}
		}
		else
		{
			// Later fragments carry only id, headerType, fragIndex and fragSize: 8+4+4+4 = 20
			// bytes.
			headerSize = 8 + 4 + 4 + 4;//5<<2
		}
		
		return headerSize;
	}
	

	
	/*
	 * 전송정보에 대해 헤더를 캡슐화 하기 위한 처리.
	 * 첫번째 패킷은 텍스트 데이터인 경우 최대 8156바이트, 바이너리 데이터인 경우 최대 7644바이트를 전송하고,
	 * 이후 패킷은 최대 8172바이트씩 분할하여 전송한다.
	 */
	private FragmentHeader[] getDataHeaderInfo(long sendId, byte[] data, boolean binary, String fileName, String mimeType)
	{
		return getDataHeaderInfo(sendId, data.length, binary, fileName, mimeType);
	}
	
	
	
	//get Data Header infomation
	private FragmentHeader[] getDataHeaderInfo(long sendId, long dataLen, boolean binary, String fileName, String mimeType)
	{
		// The first fragment holds less payload because its header is larger. 7644 + 548 = 8192
		// and 8156 + 36 = 8192, and later fragments hold 8172 + 20 = 8192, so every packet is 8192
		// bytes at most.
		int fragSize = binary ? FragmentHeader.DATA_FRAG_BMSIZE: FragmentHeader.DATA_FRAG_TMSIZE;		//첫번째 패킷에서 전송 가능한 크기.
		long lastSize = 0;
		int fragCount = 0;
		
		long rDataLen = dataLen;
		
		// Data shorter than the first-fragment capacity, including zero-length data, always gives
		// a single fragment whose size is the data length.
		if (rDataLen < fragSize)
		{
			lastSize = rDataLen;
			fragCount = 1;
		}
		else
		{
			// Worked example for binary data of 20000 bytes: 20000 - 7644 = 12356, 12356 / 8172 =
			// 1 full fragment, remainder 4184, so 1 + 1 + 1 = 3 fragments of 7644, 8172 and 4184
			// bytes.
			rDataLen = rDataLen - fragSize;
			lastSize = rDataLen % FragmentHeader.DATA_FRAG_FSIZE;
			
			fragCount = (int) (rDataLen / FragmentHeader.DATA_FRAG_FSIZE) + 1 + (lastSize > 0 ? 1: 0);
		}
		
		
		FragmentHeader[] headers = new FragmentHeader[fragCount];
		for(int i=0; i < fragCount; i++)
		{
			headers[i] = new FragmentHeader();
			headers[i].setId(sendId);
			
			headers[i].setFragIndex(i);
			headers[i].setFragCount(fragCount);	
			
			if (i == 0)
			{
				headers[i].setHeaderType(FragmentHeader.DATA_HEADER_MASTER);	
				headers[i].setTotSize(dataLen);
				
				headers[i].setDataType(binary ? FragmentHeader.DATA_TYPE_BINARY: FragmentHeader.DATA_TYPE_TEXT);	
				
				if (binary && fileName != null && !fileName.isEmpty())
				{
					headers[i].setFileName(fileName);
				}
				
				if (binary && mimeType != null &&  !mimeType.isEmpty())
				{
					headers[i].setMimeType(mimeType);
				}
				
				headers[i].setFragCount(fragCount);
			}	
			else
			{
				headers[i].setHeaderType(FragmentHeader.DATA_HEADER_FRAG);	
				headers[i].setTotSize(dataLen);
				
				headers[i].setDataType(binary ? FragmentHeader.DATA_TYPE_BINARY: FragmentHeader.DATA_TYPE_TEXT);	
				
				if (binary && fileName != null && !fileName.isEmpty())
				{
					headers[i].setFileName(fileName);
				}
				
				if (binary && mimeType != null && !mimeType.isEmpty())
				{
					headers[i].setMimeType(mimeType);
				}				
			}
			
			headers[i].setFragIndex(i);
			
			// Only the last fragment takes the remainder. When the remainder is zero, every later
			// fragment is a full 8172 bytes. Data exactly equal to the first capacity gives
			// fragCount 1 with fragSize equal to the full capacity; shorter data, empty data too,
			// gives one fragment of its own length.
			if ( ( i == fragCount-1 ) && ( lastSize > 0 || dataLen < fragSize )  )
			{
				headers[i].setFragSize((int) lastSize);
			}
			else
			{
				if (i == 0)
				{
					headers[i].setFragSize(fragSize);	
				}
				else
				{
					headers[i].setFragSize(FragmentHeader.DATA_FRAG_FSIZE);
				}				
			}
		}			
		
		return headers;
	}	
	
	
	/* 헤더 값 설정 메소드*/
	private void setFragHeaderData(ByteBuffer buffer, FragmentHeader header)
	{
	    // The id and total size are written as 8-byte doubles rather than longs, so the receiver
	    // must read them as doubles. Values above 2^53 lose precision.
	    buffer.putDouble(header.getId()); //8bytes
	    
	    int headerType = header.getHeaderType();	   
	    buffer.putInt(header.getHeaderType() & 0xFFFFFFFF); //4bytes
	    
	    if (headerType == FragmentHeader.DATA_HEADER_MASTER)
	    {
		    buffer.putDouble(header.getTotSize()); //8bytes	
		    
		    buffer.putInt(header.getDataType() & 0xFFFFFFFF);//4bytes
		    
		    if (header.getDataType() == FragmentHeader.DATA_TYPE_BINARY)
		    {
		    	 // The name fields are fixed at 256 bytes and zero-padded. getSendDataHeader
		    	 // yields 2 bytes per char, so a name longer than 128 chars is cut to 128.
		    	 byte[] btFileName = new byte[FragmentHeader.DATA_FILENAME_SIZE];
		    	 Arrays.fill(btFileName, (byte) 0);
			     if (header.getFileName() != null && !header.getFileName().isEmpty())
			     {
			    	 byte[] bytes = getSendDataHeader(header.getFileName());
			    	 System.arraycopy(bytes, 0, btFileName, 0, Math.min(bytes.length, btFileName.length));	    	 
			     }
			     buffer.put(btFileName);//256 bytes	
			     
			     byte[] btMimeType = new byte[FragmentHeader.DATA_MIMETYPEE_SIZE];
			     Arrays.fill(btMimeType, (byte) 0);
			     if (header.getMimeType() != null && !header.getMimeType().isEmpty())
			     {
			    	 byte[] bytes = getSendDataHeader(header.getMimeType());
			    	 System.arraycopy(bytes, 0, btMimeType, 0, Math.min(bytes.length, btMimeType.length));	    	 
			     }			     
				 buffer.put(btMimeType);//256bytes		    	
		    }
		    
		    buffer.putInt(header.getFragCount() & 0xFFFFFFFF);//4bytes		    
	    }		   
	    
	    buffer.putInt(header.getFragIndex() & 0xFFFFFFFF);//4bytes	    
	    buffer.putInt(header.getFragSize() & 0xFFFFFFFF);//4bytes
	}	
	
	
	/*
	 * WebRTC의 상태를 APP 레벨로 드러내기 위해 상태값을 변경.
	 */
	private WebRTCDataChannelState makeWebRTCDataChannelState(DataChannel.State origin)
	{
		// Any state other than OPEN, CLOSING or CLOSED, such as the native CONNECTING, maps to
		// CONNECTING. NONE is never produced here.
		WebRTCDataChannelState newState = WebRTCDataChannelState.CONNECTING;
		if (origin == DataChannel.State.OPEN)
		{
			newState = WebRTCDataChannelState.OPEN;
		}
		else if (origin == DataChannel.State.CLOSING)
		{
			newState = WebRTCDataChannelState.CLOSING;
		}
        else if (origin == DataChannel.State.CLOSED)
		{
			newState = WebRTCDataChannelState.CLOSED;
		}    	
        
        return newState;
	}
    
    
	/* 헤더 값 설정 메소드. 바이트 배열로 변환 */
	private byte[] getSendDataHeader(String text)
	{
		int tCount = text.length();
		ByteBuffer buffer = ByteBuffer.allocate(tCount * 2);
		
	    for (int i = 0; i < tCount; ++i)
	    {
	        // Each char is written as a 16-bit big-endian unit, 2 bytes per char; a surrogate
	        // pair goes as its two chars, so the result is plain UTF-16.
	        int icp = text.charAt(i);
	        buffer.putShort((short) (icp & 0xFFFF)); 
	    }    
	    
	    byte[] bytes = new byte[buffer.limit()];
	    buffer.flip();
	    buffer.get(bytes);
	     
	    return bytes;
	}    
    
	
	/* 텍스트 메시지 전송에 데이터 채널 전송시 사용할 데이터 추출. */
	private byte[] getSendDataChannelTextBytes(String text)
	{
		// The payload is 2 bytes per char. A 10-char text gives 20 bytes, and the fragment sizes
		// are computed from that byte count.
		int tCount = text.length();
		ByteBuffer buffer = ByteBuffer.allocate(tCount * 2);
		
	    for (int i = 0; i < tCount; ++i)
	    {
	        int icp = text.charAt(i);
	        buffer.putShort((short) (icp & 0xFFFF)); 
	    }    
	    
	    byte[] bytes = new byte[buffer.limit()];
	    buffer.flip();
	    buffer.get(bytes);
	     
	    return bytes;	 	
	}
}
