/*
 * Repeats a tick every 500 ms on the main looper by reposting itself, with the running flag as the
 * on and off switch.
 */
package com.dralerio.sholawathabib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop(). A second start()
 * while running changes nothing.
 */
final class BlinkRunner implements Runnable {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkRunner(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    void stop() {
        running = false;
        // Removing the pending post, together with the running check in run(), means no further
        // tick follows stop().
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
