/*
 * Creates TimerHandles that all share one Handler on the main looper, so every timer's task runs
 * on the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Creates timers that run their task on the main thread.
 */
class TimerFactory {
    private final Handler handler = new Handler(Looper.getMainLooper());

    TimerHandle createTimer(BaseTask task) {
        return new TimerHandle(handler, task);
    }
}
