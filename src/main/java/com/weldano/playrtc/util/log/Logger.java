/*
 * Routes log calls to a console appender and a file appender, chosen by a bitmask, and sends
 * monitoring strings to an HTTP appender. The three appenders are static and shared. initialize
 * and initializeHttpAppender create them once and then push new settings into them. Every logging
 * method skips an appender that is still null, so calls made before setup are dropped. release
 * closes the appenders but keeps the instances, so a later initialize reuses them.
 */
package com.weldano.playrtc.util.log;

import android.util.Log;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.util.log.appender.ConsoleAppender;
import com.weldano.playrtc.util.log.appender.FileAppender;
import com.weldano.playrtc.util.log.appender.HttpAppender;

///*
// * 로그 시나리오 매뉴얼
// <SGL구간>
// 50201 : 일반 채널 오퍼레이션 시작
// 50202 : 로컬에서 미디어 설정이 완료된 시점
// 50203 : 로컬에서 PeerConnection 생성/접속이 성공한 시점
// 50204 : 로컬에서 채널 접속 요청시
// 50205 : 로컬에서 채널에 SDP 전달시
// 50206 : 로컬에서 채널로부터 받은 상대방 SDP 전달시
// 50207 : 로컬에서 채널에 자신의 ICE candidate 전달시
// 50208 : 로컬에서 채널로부터 받은 상대방 ICE candidate 전달시
// 50209 : 일반 채널 오퍼레이션 끝
//
// <P2P 구간>
// 50301 : 로컬에서 P2P 접속하는 시점
//
// <Data channel 구간>
// 50401 : 로컬에서 Data channel 생성되면 호출됨
// 50402 : 로컬에서 Data channel 데이터 전송
// 50403 : 로컬에서 Data channel 데이터 수신,에러
// 50403 : 로컬에서 Data channel 에러 수신
//
// */

public class Logger
{
    /**
     * Appender masks are bit flags: bit 1 selects the console and bit 0 the file, so CF (3)
     * selects both, and a mask of 0 writes nowhere.
     */
    public static final byte CF = 3; //Console + File
    public static final byte CN = 2; //Console
    public static final byte NF = 1; //File
    
	// sgl 구간
	public static final String SGL_BEGIN = "50201";
	/**
	 * These scenario step codes, like those in the groups below, are only defined here; nothing in
	 * this class reads them.
	 */
	public static final String SGL_LOCAL_MEDIA = "50202";
	public static final String SGL_LOCAL_PEER = "50203";
	public static final String SGL_CONNECT = "50204";
	public static final String SGL_SDP_SEND = "50205";
	public static final String SGL_SDP_RECEV = "50206";
	public static final String SGL_CANDIDATE_SEND = "50207";
	public static final String SGL_CANDIDATE_RECEV = "50208";
	public static final String SGL_END = "50209";
	
	// p2p 구간
	public static final String P2P_CONNECT = "50301";
	
	// data channel
	public static final String DATACHL_CREATION = "50401";
	public static final String DATACHL_SEND = "50402";
	public static final String DATACHL_RECEV = "50403";
	public static final String DATACHL_ON_ERROR  = "50403";
	
    /**
     * Result codes follow the same rule: they are strings for callers and play no part in the
     * routing below.
     */
    public static final String SUCCESS                  = "20001";
    public static final String MESSAGE_SYNTAX_ERROR     = "40001";
    public static final String PROJECTID_INVALID        = "40101";
    public static final String TOKEN_INVALID            = "40102";
    public static final String TOKEN_EXPIRED            = "40103";
    public static final String CHANNELID_INVALID        = "40104";
    public static final String USER_INVALID             = "40105";
    public static final String UNKOWN_CONNECTION        = "40106";
    public static final String REQUEST_INVALID          = "40107";
    public static final String DESERIALIZATION_FAIL    = "40108";
    public static final String CHL_PEER_ON_BAD_CLOSE    = "40200"; //채널에서 PEER 접속이 비정상종료
    public static final String MEDIA_UNSUPPORTED        = "40201";
    public static final String MEDIA_NOT_ACCPTED        = "40202";
    public static final String SDP_CREATION_ERROR       = "40203";
    public static final String SDP_REGIST_ERROR         = "40204";
    public static final String CANDIDATE_REGIST_ERROR   = "40205";
    public static final String P2P_FAILED               = "40206";
    public static final String P2P_ERROR               = "40207";
    public static final String DATACHL_FAILED           = "40208"; //datachl 생성실패
    public static final String DATACHL_PARSE_FAILED     = "40209"; //datachl DATA EXCHANGER 파싱실패
    // Level : Verbose(2) < Debug(3) < Info(4) < Warn(5) < Error(6)
    public static final int VERBOSE = Log.VERBOSE;
    /**
     * These constants alias the Android Log priorities, and the appenders compare them against
     * their configured level.
     */
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    
    /**
     * Shared by all callers of this class, and null until the matching initialize method has run.
     */
    private static ConsoleAppender   consoleAppender = null;
    private static FileAppender      fileAppender    = null;
    private static HttpAppender      httpAppender    = null;
    
    /**
     * Can be called more than once: the console appender is created on first use and only
     * reconfigured afterwards. config.console and config.file must be the console and file config
     * subtypes, or the casts fail.
     */
    public static void initialize(PlayRTCLogConfigImpl config)
    {
        //Console
        if (consoleAppender == null)
        {
            consoleAppender = new ConsoleAppender();
        }
        consoleAppender.setLogSetting((PlayRTCLogConfigImpl.ConsoleLogConfigImpl) config.console);
        
        //File
        PlayRTCLogConfigImpl.FileLogConfigImpl fileLog = (PlayRTCLogConfigImpl.FileLogConfigImpl) config.file;
        // With no log path the file appender is left as it is, so an appender set up by an earlier
        // call keeps writing with its earlier settings.
        if (fileLog.getLogPath() != null)
        {
            if (fileAppender == null)
            {
                fileAppender = new FileAppender();
            }
            fileAppender.setLogSetting(fileLog);
        }
    }
    
    /**
     * The helper is handed to the HTTP appender, which ignores null and so keeps any helper set
     * before.
     */
    public static void initializeHttpAppender(PlayRTCServiceHelperAdapter serviceHelper)
    {
        if (httpAppender == null)
        {
            httpAppender = new HttpAppender();
        }
        httpAppender.setLogSetting(serviceHelper);
    }
    
    /**
     * Returns a new parameter object on each call; nothing is cached or shared.
     */
    public static P2PLogParameter getP2PLogParameter()
    {
        return new P2PLogParameter();
    }
    
    public static DataChannelLogParameter getDataChannelLogParameter()
    {
        return new DataChannelLogParameter();
    }
    
    /**
     * The routing that all ten level methods share works like this: with CF, 3 & 2 is 2, so the
     * console gets the message, and 3 & 1 is 1, so the file gets it too. With CN, 2 & 1 is 0 and
     * the file is skipped. Each appender then applies its own level filter.
     */
    public static void v(byte appender, String tag, String msg)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.v(tag, msg);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.v(tag, msg);
        }
    }
    
    /**
     * The format string and arguments are passed on unformatted, and each appender formats them
     * only if its level check passes.
     */
    public static void v(byte appender, String tag, String msg, Object... args)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.v(tag, msg, args);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.v(tag, msg, args);
        }
    }
    
    public static void d(byte appender, String tag, String msg)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.d(tag, msg);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.d(tag, msg);
        }
    }
    
    public static void d(byte appender, String tag, String msg, Object... args)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.d(tag, msg, args);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.d(tag, msg, args);
        }
    }
    
    public static void i(byte appender, String tag, String msg)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.i(tag, msg);
        }
        if ((appender &NF) == NF && fileAppender != null)
        {
            fileAppender.i(tag, msg);
        }
    }
    
    public static void i(byte appender, String tag, String msg, Object... args)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.i(tag, msg, args);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.i(tag, msg, args);
        }        
    }
    
    public static void w(byte appender, String tag, String msg)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.w(tag, msg);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.w(tag, msg);
        }
    }
    
    public static void w(byte appender, String tag, String msg, Object... args)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.w(tag, msg, args);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.w(tag, msg, args);
        }
    }
    
    public static void e(byte appender, String tag, String msg)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.e(tag, msg);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.e(tag, msg);
        }
    }
    
    /**
     * ERROR is the highest of the five priorities, so an appender drops it only when its level is
     * set above ERROR.
     */
    public static void e(byte appender, String tag, String msg, Object... args)
    {
        if ((appender & CN) == CN && consoleAppender != null)
        {
            consoleAppender.e(tag, msg, args);
        }
        if ((appender & NF) == NF && fileAppender != null)
        {
            fileAppender.e(tag, msg, args);
        }
    }
    
    /**
     * Sends data only to the HTTP appender, with no mask or level check; before
     * initializeHttpAppender has run the data is dropped.
     */
    public static void s(String data)
    {
        if (httpAppender != null)
        {
            httpAppender.s(data);
        }
    }
    
    /**
     * The fields are not cleared, so a later initialize can reconfigure the same appenders, and
     * the file appender reopens its file then.
     */
    public static void release()
    {
        if (httpAppender != null)
        {
            httpAppender.release();
        }
        
        if (fileAppender != null)
        {
            fileAppender.release();
        }
        
        if (consoleAppender != null)
        {
            consoleAppender.release();
        }
    }
}
