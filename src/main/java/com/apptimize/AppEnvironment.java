/*
 * Reports app and SDK versions through ContextHelper, and runs posted tasks either on a given
 * executor or on its own single-thread executor.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The environment: app and SDK versions, and an in-order executor for callbacks.
 */
class AppEnvironment {
    private final Context context;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();

    AppEnvironment(Context context) {
        // Stores the application context instead of the one passed in, so an Activity given here
        // is not retained.
        this.context = context.getApplicationContext();
    }

    String getAppVersion() {
        return ContextHelper.getAppVersion(context);
    }

    String getSdkVersion() {
        return ContextHelper.getSdkVersion();
    }

    /**
     * Any key that is not an Executor, null included, selects the single-thread executor, which
     * runs those tasks one at a time in posting order.
     */
    void post(Object executorKey, Runnable task) {
        (executorKey instanceof Executor ? (Executor) executorKey : callbacks).execute(task);
    }
}
