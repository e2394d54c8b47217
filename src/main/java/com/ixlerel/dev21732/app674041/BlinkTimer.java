package com.ixlerel.dev21732.app674041;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posted after the tick has run, so the next tick comes INTERVAL ms after this one
            // ends.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running timer restarts it instead of running the Runnable twice as often.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes INTERVAL ms after start, not at once.
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
