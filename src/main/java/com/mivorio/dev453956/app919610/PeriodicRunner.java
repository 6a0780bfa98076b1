package com.mivorio.dev453956.app919610;

import android.os.Handler;

/**
 * Runs a task repeatedly on the thread whose Looper created the handler.
 */
public final class PeriodicRunner {
    // Task to run periodically.
    Runnable task;

    // Interval between task runs in ms, initialized to 0.5s.
    int intervalMs = 500;

    // Runs the task and schedules itself again.
    Runnable tickRunnable;

    Handler handler;

    // Is the task currently queued?
    private boolean running;

    public PeriodicRunner(Runnable theTask) {
        this.task = theTask;
        this.tickRunnable = new Runnable() {
                @Override public void run() {
                    // Bail immediately if we lost the task reference.
                    if (task == null) {
                        return;
                    }
                    // Run the task, and enqueue ourselves again unless the task stopped the runner.
                    task.run();
                    // The reposting happens after the task finishes, so the interval counts from
                    // the end of one run.
                    if (running) handler.postDelayed(tickRunnable, intervalMs);
                }
            };
        // The constructor must run on a thread with a Looper, because new Handler() binds to it.
        this.handler = new Handler();
    }

    // Start the periodic runner.
    public void start() {
        // Repeated start() calls do nothing. The first run comes after intervalMs, not at once.
        if (running) {
            return;
        }
        handler.postDelayed(tickRunnable, intervalMs);
        running = true;
    }

    // Stop the periodic runner.
    public void stop() {
        // This also works when nothing is queued.
        handler.removeCallbacks(tickRunnable);
        running = false;
    }
}
