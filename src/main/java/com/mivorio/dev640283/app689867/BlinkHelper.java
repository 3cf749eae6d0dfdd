/*
 * Calls the toggle on the main thread every 500 ms from start() until stop(); each tick re-posts
 * itself after toggling, so one pending tick keeps the chain going.
 */
package com.mivorio.dev640283.app689867;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the toggle every half second between start() and stop().
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Clearing first keeps a repeated start() from running two chains at double the rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
