package com.mivorio.dev377547.app659475;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a Runnable on the main thread at a steady interval between start() and stop(); the screens
 * use it to blink the time display while playback is paused.
 */
public class BlinkTimer {
    /** Time between ticks in milliseconds. */
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private long nextTime;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // Each tick is planned from the previous one, so slow ticks do not add up to drift.
                nextTime += INTERVAL_MS;
                handler.postAtTime(this, nextTime);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick is posted at once; a second start() while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            nextTime = SystemClock.uptimeMillis();
            handler.postAtTime(step, nextTime);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
