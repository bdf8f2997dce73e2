/*
 * Base of ConsoleAppender and FileAppender: it keeps the minimum priority a message needs and
 * declares a plain and a formatted method for each of the five levels.
 */
package com.weldano.playrtc.util.log.appender;

import android.util.Log;

abstract class AbAppender
{
    /**
     * Starts at DEBUG, so VERBOSE is dropped until the level is lowered.
     */
    protected int logLevel = Log.DEBUG;
    
    /**
     * Also writes a line straight to the Android log under the tag Logger, bypassing the
     * appenders.
     */
    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
        Log.i("Logger", "Changing log level to " + logLevel);
    }
    
    /**
     * True when level is at or above the threshold; with the DEBUG default, INFO (4) passes and
     * VERBOSE (2) does not.
     */
    public boolean isLoggable(int level)
    {
        if (level >= logLevel)
            return true;
        return false;
    }
    
    abstract void v(String tag, String msg);

    abstract void v(String tag, String msg, Object... args);

    abstract void d(String tag, String msg);

    abstract void d(String tag, String msg, Object... args);

    abstract void i(String tag, String msg);

    abstract void i(String tag, String msg, Object... args);

    abstract void w(String tag, String msg);

    abstract void w(String tag, String msg, Object... args);

    abstract void e(String tag, String msg);

    abstract void e(String tag, String msg, Object... args);
}
