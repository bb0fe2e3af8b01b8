package com.melvitec.birdsong.international;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the players blink
 * the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, the first tick at once; a running timer starts over. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    /** Drops the pending ticks. */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
