/*
 * Sends GET, POST, PUT and DELETE requests on top of HttpBase and hands the result back through
 * HttpRequestListener. Each do method packs its arguments into an HttpQueueItem and starts a
 * thread running sendHttpRequest. That method parses the URL, sets up the connection, copies
 * headers, writes an optional form body, reads the status and cookies, then reads the body, in
 * that order. A failure in any step except reading the status message stops there and goes to
 * sendErrorResult with mStatus and mStatusMsg. A completed read goes to sendHttpResponse, whatever
 * the HTTP status.
 */
package com.weldano.playrtc.util.network;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs each request on a new background thread and posts the outcome to the listener on the main
 * looper. Requests on one instance run one at a time, as they share mStatus and mStatusMsg.
 * Starting a new request replaces mThread, so cancel() reaches only the latest one.
 */
public class HttpRequest extends HttpBase {

  private static final String LOG_TAG = HttpRequest.class.getSimpleName();

  /**
   * Carries one request's settings from a do method to the worker thread. The listener is stored
   * as Object and cast back to HttpRequestListener when results are delivered.
   */
  public class HttpQueueItem {
    private long id = 0;
    private String httpMethod = null;
    private String url = null;
    private String targetPath = null;
    private ArrayList<NameValuePair> headers = null;
    private ArrayList<NameValuePair> dataPair = null;
    private Object listener = null;
    private Object returnParam = null;
    private boolean returnOnUiThread = false;

    public long getId() {
            return id;
    }

    public void setId(long id) {
            this.id = id;
    }

    public String getHttpMethod() {
            return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
    }

    public String getUrl() {
            return url;
    }

    public void setUrl(String url) {
            this.url = url;
    }

    public String getTargetPath() {
            return targetPath;
    }

    public void setTargetPath(String targetPath) {
            this.targetPath = targetPath;
    }

    public ArrayList<NameValuePair> getHeaders() {
            return headers;
    }

    public void setHeaders(ArrayList<NameValuePair> headers) {
            this.headers = headers;
    }

    public ArrayList<NameValuePair> getDataPair() {
            return dataPair;
    }

    public void setDataPair(ArrayList<NameValuePair> dataPair) {
            this.dataPair = dataPair;
    }

    public Object getListener() {
            return listener;
    }

    public void setListener(Object listener) {
            this.listener = listener;
    }

    public Object getReturnParam() {
            return returnParam;
    }

    public void setReturnParam(Object returnParam) {
            this.returnParam = returnParam;
    }

    public boolean isReturnOnUiThread() {
            return returnOnUiThread;
    }

    public void setReturnOnUiThread(boolean returnOnUiThread) {
            this.returnOnUiThread = returnOnUiThread;
    }
  }
  
  /**
   * Set-Cookie values of the most recent response, or null when it had none; each request that
   * gets a status overwrites it.
   */
  private List<String> mCookies = null;
  
  /**
   * Both callbacks run on the main looper. onHttpResponse receives the server status, which may be
   * 4xx or 5xx, and onHttpRequestError receives one of HttpBase's HTTP_CODE_ values. returnParam
   * comes back unchanged, so a caller can match replies to calls.
   */
  public interface HttpRequestListener {
    public void onHttpResponse(int status, String statusMsg, String response, Object returnParam);
    public void onHttpRequestError(int status, String statusMsg, Object returnParam );
  }
  
  public HttpRequest() {
    
  }
  
  /**
   * Returns at once. The request runs on a new thread, whose reference replaces mThread.
   */
  public void doGet( String sUrl
      , final ArrayList<NameValuePair> headers
      , Object returnParam
      , final HttpRequestListener l ) {
    
        final HttpQueueItem item = new HttpQueueItem();
        item.setUrl(sUrl);
        item.setHttpMethod("GET");
        item.setHeaders(headers);
        item.setListener(l);
        item.setReturnParam(returnParam);
        item.setReturnOnUiThread(false);
        item.setDataPair(null);
        mThread = new Thread(new Runnable() {
            public void run() {
               sendHttpRequest( item );
            }
        });
        mThread.start();
  }
  
  /**
   * writeSendData sends dataPair as a form-encoded body; a null list sends no body.
   */
  public void doPost(String sUrl
      , final ArrayList<NameValuePair> headers
      , final ArrayList<NameValuePair> dataPair
      , Object returnParam
      , final HttpRequestListener l) {
      
        final HttpQueueItem item = new HttpQueueItem();
        item.setUrl(sUrl);
        item.setHttpMethod("POST");
        item.setHeaders(headers);
        item.setListener(l);
        item.setReturnParam(returnParam);
        item.setReturnOnUiThread(false);
        item.setDataPair(dataPair);
        mThread = new Thread(new Runnable() {
            public void run() {
               sendHttpRequest( item );
            }
        });
        mThread.start();
  }
  
  /**
   * Works as doPost does but with the PUT method, sending dataPair the same way.
   */
  public void doPut( String sUrl
      , final ArrayList<NameValuePair> headers
      , final ArrayList<NameValuePair> dataPair
      , Object returnParam
      , final HttpRequestListener l) {
      
        final HttpQueueItem item = new HttpQueueItem();
        item.setUrl(sUrl);
        item.setHttpMethod("PUT");
        item.setHeaders(headers);
        item.setListener(l);
        item.setReturnParam(returnParam);
        item.setReturnOnUiThread(false);
        item.setDataPair(dataPair);
        mThread = new Thread(new Runnable() {
            public void run() {
               sendHttpRequest( item );
            }
        });
        mThread.start();
  }
  
  /**
   * Sends no body, like doGet.
   */
  public void doDelete( String sUrl
      , final ArrayList<NameValuePair> headers
      , Object returnParam
      , final HttpRequestListener l) {
          
        final HttpQueueItem item = new HttpQueueItem();
        item.setUrl(sUrl);
        item.setHttpMethod("DELETE");
        item.setHeaders(headers);
        item.setListener(l);
        item.setReturnParam(returnParam);
        item.setReturnOnUiThread(false);
        item.setDataPair(null);
        mThread = new Thread(new Runnable() {
            public void run() {
               sendHttpRequest( item );
            }
        });
        mThread.start();
  }
  
  /**
   * Each early return first hands mStatus and mStatusMsg, as the failing step left them, to
   * sendErrorResult. Only the two paths that end with a readable or absent body stream reach
   * sendHttpResponse.
   */
  private synchronized void sendHttpRequest( final HttpQueueItem item ) {
    URL url = super.getUrl(item.getUrl());
    if( url == null ) {
        sendErrorResult(item, mStatus, mStatusMsg);
        return;
    }
    String sHttpMethod = item.getHttpMethod();

    HttpURLConnection conn = super.getURLConnection(url, sHttpMethod);
    if( conn == null ) {
        sendErrorResult(item, mStatus, mStatusMsg);
        return;
    }

    super.setHeaders(item.getHeaders(), conn);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setInstanceFollowRedirects(true);
    // Only POST and PUT write a body, and they do it before the status is asked for. A false
    // result means writeSendData has already set mStatus to HTTP_CODE_ENCODING or
    // HTTP_CODE_WRITE_IO.
    if( (sHttpMethod.equalsIgnoreCase("POST") || sHttpMethod.equalsIgnoreCase("PUT")) && !writeSendData(item, conn) ) {
      conn.disconnect();
      sendErrorResult(item, mStatus, mStatusMsg);
      return;
    }

    try {
      // For a request without a body, this call is what connects and sends it before reading the
      // status line.
      mStatus = conn.getResponseCode();
    } catch (IOException e) {
      e.printStackTrace();
      String errMsg = e.getMessage();
      // Some connections throw on a 401 response instead of returning it; this maps the message
      // text to 401 and continues. An exception without a message is a read failure.
      if(errMsg != null && errMsg.contains("authentication challenge")) {
        mStatus = 401;
      } else {
        conn.disconnect();
        mStatus = HTTP_CODE_READ_IO;
        mStatusMsg = e.getLocalizedMessage();
        sendErrorResult(item, mStatus, mStatusMsg);
        return;
      }
    }
    // A failure here only replaces the message with the exception text; the status stays and the
    // body is still read.
    try {
      mStatusMsg = conn.getResponseMessage();
    } catch (IOException e) {
      e.printStackTrace();
      mStatusMsg = e.getLocalizedMessage();
    }

    // Read before the body, so the cookies are kept even if reading the body fails afterwards.
    mCookies = super.getCookieList(conn);

    InputStream in = null;
    try {
      // statuses 200..399 are read from the input stream, all others from the error stream
      if( mStatus / 200 == 1) {
        in = conn.getInputStream();
      } else {
        in = conn.getErrorStream();
      }
    } catch (IOException e) {
      mStatus = HTTP_CODE_READ_IO;
      mStatusMsg = e.getLocalizedMessage();
      sendErrorResult(item, mStatus, mStatusMsg);
      conn.disconnect();
      return;
    }
    // getErrorStream gives null when the server sent no error body. That still counts as a
    // response and is delivered as an empty string with the server status.
    if( in == null ) {
      conn.disconnect();
      sendHttpResponse(item, "");
      return;
    }

    StringBuilder  sb = new StringBuilder();
    InputStreamReader isReader = null;
    try {
      isReader = new InputStreamReader( in, "UTF-8");
    } catch (UnsupportedEncodingException e2) {
      e2.printStackTrace();
    }
    BufferedReader br = new BufferedReader(isReader);
    String line = null;
    try {
      // readLine drops line endings, so a body "a\nb" is delivered as "ab".
      while( (line = br.readLine() ) != null ) {
        sb.append(line);
      }
    } catch (IOException e) {
      // Errors while closing are ignored so that the original read error is still the one
      // reported.
      try {
        br.close();
        isReader.close();
        conn.disconnect();
      } catch (IOException e1) {
      }
      mStatus = HTTP_CODE_READ_IO;
      mStatusMsg = e.getLocalizedMessage();
      sendErrorResult(item, mStatus, mStatusMsg);
      return;
    }
    try {
      br.close();
    } catch (IOException e) {
    }
    // The connection is disconnected before delivery. The listener gets mStatus as read above,
    // which may be an error status whose body came from the error stream.
    conn.disconnect();
    sendHttpResponse(item, sb.toString());
  }

  /**
   * Form-encodes dataPair and writes it as the request body; a null list writes nothing and counts
   * as success. A pair with a name becomes name=value, both URL-encoded, joined to the next by
   * "&", while a pair with a null or empty name adds its value raw. Example: ("a","1 2") and
   * ("","x=y") give "a=1+2&x=y".
   */
  private boolean writeSendData( HttpQueueItem item, HttpURLConnection conn) {
    final String sHttpMethod = item.getHttpMethod();
    final ArrayList<NameValuePair> dataPair = item.getDataPair();

    if( dataPair == null ) {
      return true;
    }

    // The do methods pass upper-case method names, which this case-sensitive check matches.
    if( sHttpMethod.equals("POST") || sHttpMethod.equals("PUT") ) {
      StringBuffer sb = new StringBuffer(512);
      for( Iterator<NameValuePair> it = dataPair.iterator(); it.hasNext(); ) {
        NameValuePair p = it.next();
        final String name = p.getName();
        final String value = p.getValue();
        if( name != null && name.length() > 0) {
          try {
            // The value must not be null when the name is set, since URLEncoder.encode throws
            // NullPointerException on a null string.
            sb.append(URLEncoder.encode(name, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
          } catch (UnsupportedEncodingException e) {
            mStatus = HTTP_CODE_ENCODING;
            mStatusMsg = e.getLocalizedMessage();
            return false;
          } 
        } else {
          sb.append(value);
        }
        if( it.hasNext() ) {
          sb.append("&");
        }
      }
      String senddata = sb.toString();
      // Content-Length is the byte count of this buffer in the default charset, for example 9 for
      // "a=1+2&x=y".
      byte[] buffer = senddata.getBytes();
      // Set before getOutputStream, which connects; request properties can no longer be changed
      // once connected.
      conn.setRequestProperty("Content-Length", "" + Integer.toString(buffer.length));
      DataOutputStream outStream = null;
      try {
        // Opening the output stream connects to the server, so a refused or timed-out connection
        // shows up here as HTTP_CODE_WRITE_IO.
        outStream = new DataOutputStream(conn.getOutputStream());
      } catch (IOException e1) {
        e1.printStackTrace();
        mStatus = HTTP_CODE_WRITE_IO;
        mStatusMsg = e1.getLocalizedMessage();
        return false;
      }
      try {
        outStream.write(buffer);
        outStream.flush();
        outStream.close();
      } catch (IOException e) {
        e.printStackTrace();
        try {
          outStream.close();
        } catch (IOException e1) {
        }
        mStatus = HTTP_CODE_WRITE_IO;
        mStatusMsg = e.getLocalizedMessage();
        return false;
      }
    }
    return true;
  }
  
  /**
   * Posts onHttpRequestError to the main looper with the code and message passed in; nothing is
   * delivered when the item has no listener.
   */
  private void sendErrorResult( final HttpQueueItem item, final int code, final String msg) {
    final HttpRequestListener listener = (HttpRequestListener)item.getListener();
    if(  listener != null ) {
      // A Handler on the main looper can be built from the worker thread, which has no looper of
      // its own.
      final Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        public void run() {
          listener.onHttpRequestError(code, msg, item.getReturnParam());
        }
      }
     );
    }
  }
  
  /**
   * Posts onHttpResponse with the received body to the main looper, or drops it when the item has
   * no listener.
   */
  private void sendHttpResponse( final HttpQueueItem item, final String data) {
    final HttpRequestListener listener = (HttpRequestListener)item.getListener();
    // mStatus and mStatusMsg are read now, so a later request on this object cannot change what
    // the listener sees.
    final int status = mStatus;
    final String statusMsg = mStatusMsg;
    if(  listener != null ) {
      final Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        public void run() {
          listener.onHttpResponse(status, statusMsg, data, item.getReturnParam());
        }
      }
     );
    }
  }

}
