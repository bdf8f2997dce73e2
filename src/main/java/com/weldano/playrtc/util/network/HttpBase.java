/*
 * Holds the shared plumbing for HTTP requests: it parses a URL, opens an HttpURLConnection set up
 * with the stored timeouts, copies request headers, and reads or sets cookies. The helpers do not
 * throw. On failure they return null and leave a local error code in mStatus and the exception's
 * message in mStatusMsg, which a subclass reads right after the call. getUrl's result feeds
 * getURLConnection, and setHeaders and the cookie helpers then work on that connection. cancel
 * acts on mThread, the worker thread a subclass stores there, guarded by the mStopThread flag.
 */
package com.weldano.playrtc.util.network;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpBase {
    
    /**
     * Connect and read timeouts default to these values, in milliseconds; setConnectTimeout and
     * setReadTimeout override them per instance.
     */
    protected static final int HTTP_CONN_TIMEOUT     = (4000);     //millis
    protected static final int HTTP_READ_TIMEOUT    = (30000);     //millis
    
    protected static final int GET    = 0;
    protected static final int POST   = 1;
    protected static final int PUT    = 2;
    protected static final int DELETE = 3;
    
    /**
     * Local failure codes stored in mStatus in place of a server status. They have four digits, so
     * they cannot clash with a three-digit HTTP status, and a listener can tell a server reply
     * from a failure on this side.
     */
    public static final int HTTP_CODE_TIMEOUT  = (6000);
    public static final int HTTP_CODE_PROTOCAL = (6001);
    public static final int HTTP_CODE_OPEN    = (6002);
    public static final int HTTP_CODE_URL     = (6100);
    public static final int HTTP_CODE_WRITE_IO   = (6200);
    public static final int HTTP_CODE_READ_IO   = (6300);
    public static final int HTTP_CODE_ENCODING    = (6400);
    
    public enum HTTP_RESULT {
        RETVAL_FAIL, RETVAL_SUCCESS, RETVAL_CANCEL
    };
    
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so an instance must
     * be created on a thread that has a Looper, such as the main thread.
     */
    protected Handler mHandler = new Handler();
    protected Thread  mThread = null;
    /**
     * Starts true. cancel only sets it and interrupts when it finds it false, and that check and
     * set happen under the lock on mThread, so two concurrent cancel calls cannot both interrupt.
     */
    protected boolean mStopThread = true;
    
    protected int mTimeout = HTTP_CONN_TIMEOUT;
    protected int mReadTimeout = HTTP_READ_TIMEOUT;

    /**
     * Holds either the last HTTP status or one of the HTTP_CODE_ values, with mStatusMsg holding
     * the matching text; each request overwrites both.
     */
    protected int mStatus = 0;
    protected String mStatusMsg = "";
    
    public HttpBase() {
    }
    
    /**
     * With no thread there is nothing to cancel. The interrupt is issued after leaving the
     * synchronized block, and only if the thread was still alive when the flag was flipped.
     */
    public void cancel() {
        if( mThread == null ) {
            return;
        }
        boolean needInterrupt = false;
        synchronized (mThread) {
            if( !mStopThread) {
                mStopThread = true;
                if( mThread.isAlive() ) {
                    needInterrupt = true;
                }
            }
        }
        if( needInterrupt ) {
            mThread.interrupt();
        }
    }
    
    /**
     * Takes milliseconds. The value is applied only in getURLConnection, so it affects connections
     * opened after this call.
     */
    public void setConnectTimeout( int timeout ) {
        mTimeout = timeout;
    }
    
    /**
     * Takes milliseconds and, like the connect timeout, applies only to connections opened later.
     */
    public void setReadTimeout( int timeout ) {
        mReadTimeout = timeout;
    }
    
    /**
     * Returns null for a malformed string, such as one without a scheme, and records HTTP_CODE_URL
     * with the parser's message so the caller can report it.
     */
    public URL getUrl(String sUrl) {
        URL url = null;
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mStatus = HTTP_CODE_URL;
            mStatusMsg = e.getLocalizedMessage();
        }
        
        return url;
    }
    
    public int getStatusCode() {
        return mStatus;
    }
    
    public String getStatusMsg() {
        return mStatusMsg;
    }
    
    /**
     * Copies each pair into a request property, so it must run before the connection connects; a
     * null list adds nothing. It returns true whether or not headers is null.
     */
    protected boolean setHeaders( ArrayList<NameValuePair> headers
            , HttpURLConnection conn){
        
        if( headers != null ) {
            for( NameValuePair header : headers ) {
                conn.setRequestProperty( header.getName(), header.getValue() );
            }
            return true;
        }
        return true;
    }

    /**
     * Opens the connection without contacting the server yet and applies the instance timeouts and
     * the method; for POST and PUT it also enables output and sets a form-encoded content type. An
     * IOException, including a ProtocolException from setRequestMethod for an unknown method name,
     * yields null with mStatus set to the matching HTTP_CODE_ value.
     */
    protected HttpURLConnection getURLConnection( URL url, String method ) {
        final String sProtocol;
        HttpURLConnection conn = null;
        try {
            sProtocol = url.getProtocol().toLowerCase(Locale.KOREA); 
            // An https URL gives an HttpsURLConnection. Both branches are held as
            // HttpURLConnection, so the rest of the method treats them alike.
            if( sProtocol.equals("https") ) {
                conn = (HttpsURLConnection)url.openConnection();
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            if( method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")  ) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
            }
            
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            conn = null;
            mStatus = HTTP_CODE_TIMEOUT;
            mStatusMsg = e.getLocalizedMessage();
        } catch (ProtocolException e) {
            e.printStackTrace();
            conn = null;
            mStatus = HTTP_CODE_PROTOCAL;
            mStatusMsg = e.getLocalizedMessage();
        } catch (IOException e) {
            e.printStackTrace();
            conn = null;
            mStatus = HTTP_CODE_OPEN;
            mStatusMsg = e.getLocalizedMessage();
        }
        
        return conn;
    }
    
    /**
     * Joins every Set-Cookie value with "; ", so values "a=1" and "b=2" give "a=1; b=2". Returns
     * null when the response has no Set-Cookie header.
     */
    protected String getCookieString( HttpURLConnection conn ) {
        String cookies = null;
        Map<String, List<String>> imap = conn.getHeaderFields();
        if( imap.containsKey("Set-Cookie") ) {
            cookies = "";
            List<String> cookie = imap.get("Set-Cookie");
            int cnt = cookie.size();
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<cnt;++i) {
                String s = cookie.get(i);
                if( i > 0 ) sb.append("; ");
                sb.append(s);
            }
            cookies = sb.toString();
        }
        return cookies;
    }
    
    /**
     * Returns the Set-Cookie values as the header map holds them, or null when the header is
     * absent.
     */
    protected List<String> getCookieList( HttpURLConnection conn ) {
        List<String> cookies = null;
        Map<String, List<String>> imap = conn.getHeaderFields();
        if( imap.containsKey("Set-Cookie") ) {
            cookies = imap.get("Set-Cookie");
        }
        return cookies;
    }
    
    /**
     * Must be called before the connection connects, since request properties cannot be changed
     * afterwards.
     */
    protected void setCookie(HttpURLConnection conn, String cookies) {
        conn.setRequestProperty("Cookie", cookies);
    }

    /**
     * Creates the parent directories of a file path by cutting at the last separator:
     * "/data/app/f.txt" yields "/data/app". The path must contain File.separator, or substring(0,
     * -1) throws.
     */
    protected void makeFileDirPath( String filepath ) {
        File dir = new File( filepath.substring(0, filepath.lastIndexOf(File.separator)) );
        if( !dir.exists() ) {
            dir.mkdirs();
        }
    }

    // accepts every host name without verifying it
    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

}
