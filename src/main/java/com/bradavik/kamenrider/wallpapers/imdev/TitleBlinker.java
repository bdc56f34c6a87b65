/*
 * Repeats a toggle on a main-thread handler every 500 ms. The runnable runs the toggle and then
 * reposts itself only while running is true.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.os.Handler;

/**
 * Runs a toggle every interval while running, e.g. to blink a view while playback is paused. The
 * owner posts {@link #runnable} once and sets {@link #running}; {@link #stop()} ends it.
 */
public class TitleBlinker {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    public TitleBlinker(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Removing pending posts ends the loop from outside, and clearing running stops a repost when
     * the toggle itself calls stop.
     */
    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
