/*
 * Appends formatted log lines to one file per day, named by its date in yyyyMMdd form inside the
 * configured folder. setLogSetting must run first: it stores the config and the date, prunes old
 * files and opens the writer that every level method writes through. Until a writer is open, or
 * after release, messages pass the level check but are dropped. A lock on the writer object orders
 * writes against release.
 */
package com.weldano.playrtc.util.log.appender;

import android.text.TextUtils;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.util.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FileAppender extends AbAppender
{
    private FileWriter fw = null;
    private PlayRTCLogConfigImpl.FileLogConfigImpl config = null;
    /**
     * Set only in setLogSetting and used only to name the file, so lines written after the day
     * changes still go to the file opened earlier, until the settings are applied again.
     */
    private Date toDay = null;
    
    public FileAppender()
    {

    }

    /**
     * Order matters here: config must be set before initLogFolder, which reads the rolling count
     * from it, and toDay before getLogFileName. If the folder check fails the method returns
     * early, and a writer opened by an earlier call stays in use.
     */
    public void setLogSetting(PlayRTCLogConfigImpl.FileLogConfigImpl config)
    {
        this.config = config;
        this.logLevel = config.getLevel();
        this.toDay = new Date();
        
        String pathName = config.getLogPath();
        if (!initLogFolder(pathName))
        {
            return;
        }

        String fileName = getLogFileName(pathName);
        if (fileName != null)
        {
            // Closes any writer from an earlier call, so only one file is held open.
            release();
            try
            {
                // Opened in append mode, so restarting on the same day adds to that day's file.
                fw = new FileWriter(fileName, true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                fw = null;
            }
        }
    }
    
    public void release()
    {
        if (fw != null)
        {
            try
            {
                // Locks the same object that writeLogging locks, so a close cannot interleave with
                // a write in progress.
                synchronized (fw)
                {
                    fw.close();
                    fw = null;
                }
            }
            catch (IOException e)
            {
               
            }
        }
    }

    /**
     * Creates the folder if needed and deletes entries dated before the retention window. Returns
     * false for a null or empty path, or when the folder cannot be listed.
     */
    private boolean initLogFolder(String pathName)
    {
        if (pathName == null || pathName.isEmpty())
        {
            return false;
        }

        File p = new File(pathName);
        if (!p.exists())
        {
            p.mkdirs();
        }

        File[] list = p.listFiles();
        if (list == null)
        {
            return false;
        }

        int cnt = list.length;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",
                Locale.KOREA);
        GregorianCalendar cal = new GregorianCalendar();
        // The cutoff is today minus the rolling count in days; with a rolling count of 3, any file
        // dated more than three days back is removed.
        cal.add(Calendar.DAY_OF_MONTH, (config.getRolling() * -1));
        String rollingDay = format.format(cal.getTime());

        for (int i = 0; i < cnt; i++)
        {
            File f = list[i];
            String name = f.getName().replace(".log", "");
            // Names are compared as text. For yyyyMMdd names, text order matches date order, and
            // any other entry whose name sorts below the cutoff is deleted too.
            int cmpVal = name.compareTo(rollingDay);
            if (cmpVal < 0) // log file dated before the rolling day
            {
                f.delete();
            }
        }
        return true;
    }

    /**
     * Returns null when the folder does not exist, and setLogSetting then opens nothing.
     */
    private String getLogFileName(String pathName)
    {
        String fileName = null;
        File path = new File(pathName);
        if (pathName != null && path.exists())
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",
                    Locale.KOREA);
            fileName = pathName + File.separator + format.format(toDay) + ".log";
        }
        return fileName;
    }

    @Override
    public void v(String tag, String msg)
    {
        if (Logger.VERBOSE >= this.logLevel)
        {
            String logmsg = getLoggingMessage("VERBOSE", tag, new Date(), msg);
            writeLogging(logmsg);
        }
    }

    @Override
    public void v(String tag, String msg, Object... args)
    {
        if (Logger.VERBOSE >= this.logLevel)
        {
            String logmsg = getLoggingMessage("VERBOSE", tag, new Date(), String.format(msg, args));
            writeLogging(logmsg);
        }
    }

    @Override
    public void d(String tag, String msg)
    {
        if (Logger.DEBUG >= this.logLevel)
        {
            String logmsg = getLoggingMessage("DEBUG", tag, new Date(), msg);
            writeLogging(logmsg);
        }
    }

    @Override
    public void d(String tag, String msg, Object... args)
    {
        if (Logger.DEBUG >= this.logLevel)
        {
            String logmsg = getLoggingMessage("DEBUG", tag, new Date(), String.format(msg, args));
            writeLogging(logmsg);
        }
    }

    @Override
    public void i(String tag, String msg)
    {
        if (Logger.INFO >= this.logLevel)
        {
            String logmsg = getLoggingMessage("INFO", tag, new Date(), msg);
            writeLogging(logmsg);
        }
    }

    @Override
    public void i(String tag, String msg, Object... args)
    {
        if (Logger.INFO >= this.logLevel)
        {
            String logmsg = getLoggingMessage("INFO", tag, new Date(), String.format(msg, args));
            writeLogging(logmsg);
        }
    }

    @Override
    public void w(String tag, String msg)
    {
        if (Logger.WARN >= this.logLevel)
        {
            String logmsg = getLoggingMessage("WARN", tag, new Date(), msg);
            writeLogging(logmsg);
        }
    }

    @Override
    public void w(String tag, String msg, Object... args)
    {
        if (Logger.WARN >= this.logLevel)
        {
            String logmsg = getLoggingMessage("WARN", tag, new Date(), String.format(msg, args));
            writeLogging(logmsg);
        }
    }

    @Override
    public void e(String tag, String msg)
    {
        if (Logger.ERROR >= this.logLevel)
        {
            String logmsg = getLoggingMessage("ERROR", tag, new Date(), msg);
            writeLogging(logmsg);
        }
    }

    @Override
    public void e(String tag, String msg, Object... args)
    {
        if (Logger.ERROR >= this.logLevel)
        {
            String logmsg = getLoggingMessage("ERROR", tag, new Date(), String.format(msg, args));
            writeLogging(logmsg);
        }
    }

    private String getLoggingMessage(String logLevel, String tag, Date date, String logMsg)
    {
        // Produces a line made of a millisecond timestamp, then the level and the tag each in
        // brackets, then the message and a newline.
        return String.format("%s [%s] [%s] %s\n",
                getDateTime(date, "yyyy-MM-dd HH:mm:ss.SSS"),
                logLevel, tag, logMsg);
    }

    /**
     * Returns false when no writer is open or the write fails; callers ignore the result. Each
     * line is flushed, so it is in the file even if the process ends before close.
     */
    private boolean writeLogging(String msg)
    {
        // Read once, as release() may clear the field on another thread after this check.
        FileWriter fw = this.fw;
        if (fw == null)
        {
            return false;
        }

        synchronized (fw)
        {
            try
            {
                // Rechecked under the lock, since release may have closed and cleared the writer
                // between the first read and acquiring the lock.
                if (this.fw == null)
                {
                    return false;
                }
                fw.write(msg);
                fw.flush();
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Falls back to yyyyMMdd only when format is null or empty; the one caller here passes a full
     * timestamp pattern.
     */
    private String getDateTime(Date date, String format)
    {
        String dateFormat = "yyyyMMdd";
        if(!TextUtils.isEmpty(format))
            dateFormat = format;

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.KOREA);
        return formatter.format(date);
    }
}
