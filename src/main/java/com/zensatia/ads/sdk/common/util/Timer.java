package com.zensatia.ads.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread; one interval at a time.
 */
public class Timer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTick;

    /**
     * Replaces any running interval; the task first runs ms after this call.
     */
    public void setInterval(final Runnable task, final int ms) {
        stop();
        mTick = new Runnable() {
            @Override
            public void run() {
                // Rescheduled before the task runs, so a task that calls stop() ends the cycle,
                // and runs are spaced start to start.
                mHandler.postDelayed(this, ms);
                task.run();
            }
        };
        // Only one tick is ever queued, because stop() removed the previous one.
        mHandler.postDelayed(mTick, ms);
    }

    public void stop() {
        if (mTick != null) {
            mHandler.removeCallbacks(mTick);
            mTick = null;
        }
    }
}
