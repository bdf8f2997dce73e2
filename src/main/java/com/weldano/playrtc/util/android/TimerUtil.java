package com.weldano.playrtc.util.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each start schedules a new TimerTask that calls this object's run, so the timer can be started
 * again.
 */
public class TimerUtil extends TimerTask {
    public interface TimerHandler {
        void onTimer(long millisElapsed);
    }
   
    private Timer timer = null;
    private TimerHandler listener = null;
    private final static int TIMER_STOP = 0;
    private final static int TIMER_RUN = 1;

    private long startTime = 0L;
    private int status = TIMER_STOP;
   
    public TimerUtil() {
       
    }
   
    public void setTimeout(long millis, TimerHandler listener) {
        // Cancels any running timer before scheduling a new one.
        stop();
       
        timer = new Timer();
        this.listener = listener; 
        startTime = System.currentTimeMillis();
        // A TimerTask can be scheduled only once, so a new one is scheduled on each call.
        timer.schedule(new TimerTask() {
            public void run() { TimerUtil.this.run(); }
        }, millis);
        status = TIMER_RUN;
    }
   
    public void setInterval(long millis, TimerHandler listener) {
        stop();
       
        timer = new Timer();
        this.listener = listener;   
        startTime = System.currentTimeMillis();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() { TimerUtil.this.run(); }
        }, millis, millis);
        status = TIMER_RUN;
    }
   
    public long stop() {
        // Elapsed time since the last start; if never started, startTime is 0 and this is the raw
        // current time.
        long millis = System.currentTimeMillis() - startTime;
       
        if (status == TIMER_RUN && timer != null) timer.cancel();
        status = TIMER_STOP;
       
        startTime = 0L;     
       
        return millis;
    }
   
    @Override
    public void run() {
        // The listener runs on the Timer's own thread and gets the milliseconds since scheduling,
        // e.g. about 1000 on the first run of a 1000 ms interval.
        if (listener != null) listener.onTimer(System.currentTimeMillis() - startTime);
    }
}
