package com.dalvato.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread once a delay has passed, unless cancelled before.
 */
public class TimeOutAsyncTask {

    public interface TimeOutCallback {
        void onTimeout();
    }

    private final long mTimeout;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeoutRunnable;

    public TimeOutAsyncTask(long a_Timeout, final TimeOutCallback a_Callback) {
        mTimeout = a_Timeout;
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                a_Callback.onTimeout();
            }
        };
    }

    public void start() {
        mHandler.postDelayed(mTimeoutRunnable, mTimeout);
    }

    /**
     * Counts the whole delay again from now.
     */
    public void reset() {
        cancel();
        start();
    }

    public void cancel() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }
}
