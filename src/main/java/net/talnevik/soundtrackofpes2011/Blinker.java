/*
 * Repeats an action on the main looper. Each run of tick calls the action, then posts tick again
 * after intervalMillis if running is still true. Clearing running ends the chain after the current
 * run.
 */
package net.talnevik.soundtrackofpes2011;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The owner posts
 * tick to start it and removes tick to stop it.
 */
class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    final Runnable tick;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action has run, so an action that clears running stops the
                // cycle. intervalMillis is read on every run, so a new value takes effect at the
                // next delay.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
