/*
 * Calls the task on the main thread every 500 ms until stop; the first call comes one interval
 * after start, and each tick reposts itself after the task runs.
 */
package com.renlavik.radiopetrecere2016;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class Blinker {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Dropping a pending tick first keeps repeated starts from running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
