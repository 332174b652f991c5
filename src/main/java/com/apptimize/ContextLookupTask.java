/*
 * Builds one shared ActivityTracker per process under a class-wide lock and hands it to the caller
 * through an AtomicReference.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates the app's ActivityTracker once and hands it back.
 */
class ContextLookupTask extends BaseTask {
    static ActivityTracker instance;

    final Context app;
    final Context context;
    final AtomicReference<ActivityTracker> result;

    ContextLookupTask(Context app, Context context, AtomicReference<ActivityTracker> result) {
        this.app = app;
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        synchronized (ContextLookupTask.class) {
            if (instance == null) {
                // Only the first run's app and class loader are used, and app must be an
                // Application or the cast throws; later tasks get the same instance whatever
                // contexts they carry.
                instance = new ActivityTracker((Application) app, context.getClassLoader());
            }
            result.set(instance);
        }
    }
}
