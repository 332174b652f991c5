/*
 * Reads the runtime's current settings and stores them in the shared AtomicReference, so the
 * caller can pick up the result after the task has run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ConfigFetchTask extends BaseTask {
    final AtomicReference returnValue;

    ConfigFetchTask(AtomicReference returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        this.returnValue.set(Apptimize.runtime.getSettings());
    }
}
