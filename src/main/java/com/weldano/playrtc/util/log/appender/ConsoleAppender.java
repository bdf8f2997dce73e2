/*
 * Writes messages to the Android log and drops any whose priority is below the level taken from
 * the console config.
 */
package com.weldano.playrtc.util.log.appender;

import android.util.Log;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.util.log.Logger;

public class ConsoleAppender extends AbAppender
{
    private PlayRTCLogConfigImpl.ConsoleLogConfigImpl config = null;

    public ConsoleAppender()
    {

    }
    
    /**
     * The config must be non-null, because its level is read at once; that level replaces the
     * DEBUG default.
     */
    public void setLogSetting(PlayRTCLogConfigImpl.ConsoleLogConfigImpl config)
    {
        this.config = config;
        this.logLevel = this.config.getLevel();
    }
    
    /**
     * Does nothing, since this appender opens nothing that needs closing.
     */
    public void release()
    {
        
    }

    @Override
    public void v(String tag, String msg)
    {
        // Same test as isLoggable: with a level of WARN (5), VERBOSE (2) is dropped while ERROR
        // (6) gets through.
        if (Logger.VERBOSE >= this.logLevel)
            Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Object... args)
    {
        // String.format runs only after the level check passes, so filtered calls pay no
        // formatting cost. A format string that does not match its arguments throws here.
        if (Logger.VERBOSE >= this.logLevel)
            Log.v(tag, String.format(msg, args));
    }

    @Override
    public void d(String tag, String msg)
    {
        if (Logger.DEBUG >= this.logLevel)
            Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Object... args)
    {
        if (Logger.DEBUG >= this.logLevel)
            Log.d(tag, String.format(msg, args));
    }

    @Override
    public void i(String tag, String msg)
    {
        if (Logger.INFO >= this.logLevel)
            Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Object... args)
    {
        if (Logger.INFO >= this.logLevel)
            Log.i(tag, String.format(msg, args));
    }

    @Override
    public void w(String tag, String msg)
    {
        if (Logger.WARN >= this.logLevel)
            Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Object... args)
    {
        if (Logger.WARN >= this.logLevel)
            Log.w(tag, String.format(msg, args));
    }

    @Override
    public void e(String tag, String msg)
    {
        if (Logger.ERROR >= this.logLevel)
            Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Object... args)
    {
        if (Logger.ERROR >= this.logLevel)
            Log.e(tag, String.format(msg, args));
    }
}
