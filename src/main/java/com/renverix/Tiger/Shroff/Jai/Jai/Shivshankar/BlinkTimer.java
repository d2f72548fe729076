package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread from the moment it is posted until stop().
 */
class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;
    boolean running;

    BlinkTimer(final Runnable blinkTask) {
        task = new Runnable() {
            @Override
            public void run() {
                blinkTask.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
