/*
 * Repeats a task on the main loop of the constructing thread until running is cleared. The wrapper
 * in task calls the caller's Runnable and then reposts itself after interval milliseconds. running
 * is read after each run, so a cleared flag stops the loop at the next tick.
 */
package com.mivorio.dev380672.app500318;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is true. The owner starts it by posting
 * task with interval as the delay and setting running, and stops it by removing task from handler
 * and clearing running.
 */
public class BlinkController {
    /**
     * new Handler() binds to the Looper of the thread that builds the controller, so both the
     * first post and every repost run there.
     */
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public final Runnable task;
    public boolean running;

    public BlinkController(final Runnable blinkTask) {
        task = new Runnable() {
            @Override
            public void run() {
                blinkTask.run();
                // The flag is checked after blinkTask has run, so clearing it inside blinkTask
                // already prevents the next post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
