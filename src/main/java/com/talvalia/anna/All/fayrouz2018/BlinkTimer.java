/*
 * Repeats a task on the main looper every 500 ms. Each tick reposts itself until stop removes it.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start and stop, as a blink.
 */
public final class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts only after the task has run, so a slow task pushes later ticks back.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start does not add a second chain.
        handler.removeCallbacks(tick);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
