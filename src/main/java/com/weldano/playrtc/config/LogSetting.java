/*
 * Collects logging options for console and file output together with retry delays, a cache path
 * and a service helper, all held as plain fields with no checks on the values set. ConsoleLog and
 * FileLog are inner classes, each created by this object's field initializers and bound to it.
 */
package com.weldano.playrtc.config;

import android.util.Log;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;

/**
 * class LogSetting - 로그에 대한 설정값
 * PlayRTC 로그 출력에 대한 설정값
 * 콘솔로그와 파일로그의 레벨, 파일로그의 경로 및 회전수, 재전송 지연시간을 설정한다.<p>
 */
public class LogSetting
{
  public ConsoleLog console = new ConsoleLog();
  public FileLog file = new FileLog();
  
  private PlayRTCServiceHelperAdapter serviceHelper = null;
  private String cachePath = null;
  private long retryQueueDelays = 500;        // msec
  private long retryCacheDelays = 10*1000;    // msec
  
  public LogSetting(){}

  public PlayRTCServiceHelperAdapter getServiceHelper() { return serviceHelper; }
  public void setServiceHelper(PlayRTCServiceHelperAdapter serviceHelper) { this.serviceHelper = serviceHelper; }
  public long getRetryQueueDelays() { return retryQueueDelays; }
  public void setRetryQueueDelays(long delayTime) { this.retryQueueDelays = delayTime; }
  public long getRetryCacheDelays() { return retryCacheDelays; }
  public void setRetryCacheDelays(long delayTime) { this.retryCacheDelays = delayTime; }
  public String getCachePath() { return cachePath; }
  public void setCachePath(String path) { this.cachePath = path; }
  
  /**
   * Maps an android.util.Log priority to its name, e.g. Log.WARN gives "WARN"; any other value,
   * Log.ASSERT included, gives "NONE".
   */
  public String getLogLevel( int level )
  {
    if( level == Log.VERBOSE ) { return "VERBOSE"; }
    else if( level == Log.DEBUG ) { return "DEBUG"; }
    else if( level == Log.INFO ) { return "INFO"; }
    else if( level == Log.WARN ) { return "WARN"; }
    else if( level == Log.ERROR ) { return "ERROR"; }
    return "NONE";
  }
  
  public class ConsoleLog {
    /**
     * Starts at Log.DEBUG, as the file level does, until setLevel changes it.
     */
    private int level = Log.DEBUG;
    
    public int getLevel() {
      return level;
    }
    public void setLevel(int level) {
      this.level = level;
    }
  }
  
  public class FileLog {
    private int level = Log.DEBUG;
    /**
     * Stays null until setLogPath is called.
     */
    private String logPath = null;
    /**
     * Starts at 10; the setter accepts any int, zero or negative included.
     */
    private int rolling = 10;
    
    public int getRolling() {
      return rolling;
    }
    public void setRolling(int rolling) {
      this.rolling = rolling;
    }
    
    public int getLevel() {
      return level;
    }
    public void setLevel(int level) {
      this.level = level;
    }
    public String getLogPath() {
      return logPath;
    }
    public void setLogPath(String logPath) {
      this.logPath = logPath;
    }
  }
}
