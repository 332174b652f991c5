/*
 * Wraps a Handler and a task as a one-shot timer that can be armed again.
 */
package com.apptimize;

import android.os.Handler;

/**
 * A one-shot timer that can be armed again: each schedule replaces the pending run.
 */
class TimerHandle {
    private final Handler handler;
    private final BaseTask task;

    TimerHandle(Handler handler, BaseTask task) {
        this.handler = handler;
        this.task = task;
    }

    void schedule(long delayMs) {
        // Pending runs are removed first, so schedule(100) followed by schedule(500) runs the task
        // once, 500 ms after the second call.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMs);
    }

    void cancel() {
        handler.removeCallbacks(task);
    }
}
