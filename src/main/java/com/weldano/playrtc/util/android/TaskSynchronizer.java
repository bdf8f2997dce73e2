/*
 * Helpers for running code on the Android main thread and for checking which thread is in use.
 * post and postDelayed run a task inline when already on the UI thread with no delay. Otherwise
 * they queue it on a handler bound to the main looper, created on first need and kept in a static
 * field.
 */
package com.weldano.playrtc.util.android;

import android.os.Handler;
import android.os.Looper;

public class TaskSynchronizer {
    private static Handler taskHandler = null;
    
    /**
     * Captures the id of the constructing thread; calledOnValidThread tells whether the current
     * thread is that same one.
     */
    public static class NonThreadSafe {
        private final Long threadId;

        public NonThreadSafe() {
            threadId = Thread.currentThread().getId();
        }

        public boolean calledOnValidThread() {
            return threadId.equals(Thread.currentThread().getId());
        }
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Throws AssertionError whether or not JVM assertions are enabled.
     */
    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static boolean isUiThread() {
        // Compares the current thread by identity with the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void post(Runnable task) {
        boolean isUiThread = isUiThread();
        if (isUiThread) {
            task.run();
        } else {
            if (taskHandler == null) taskHandler = createTaskHandler();
            taskHandler.post(task);
        }
    }
    
    public static void postDelayed(Runnable task, long delayMillis) {
        boolean isUiThread = isUiThread();
        // On the UI thread a task without a positive delay runs at once; a positive delay is
        // always queued on the main looper.
        if (isUiThread && delayMillis <= 0) {
            task.run();
        } else {
            if (taskHandler == null) taskHandler = createTaskHandler();

            if (delayMillis <= 0) {
                taskHandler.post(task);
            } else {
                taskHandler.postDelayed(task, delayMillis);
            }
        }
    }

    private static Handler createTaskHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
