package com.apptimize;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The environment: app and SDK versions, and an in-order executor for callbacks.
 */
class gd {
    private final Context context;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();

    gd(Context context) {
        this.context = context.getApplicationContext();
    }

    // app version
    String a() {
        return ContextHelper.getAppVersion(context);
    }

    // SDK version
    String c() {
        return ContextHelper.getSdkVersion();
    }

    void post(Object executorKey, Runnable task) {
        (executorKey instanceof Executor ? (Executor) executorKey : callbacks).execute(task);
    }
}
