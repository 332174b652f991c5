/*
 * Keeps callbacks in registration order and runs them all on demand.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registrar of engine callbacks: runAll() runs every registered callback.
 */
class CallbackRegistrar {
    private final List<BaseTask> callbacks = new CopyOnWriteArrayList<BaseTask>();

    void register(BaseTask callback) {
        callbacks.add(callback);
    }

    void runAll() {
        // Iterates a snapshot, so callbacks registered during a run wait for the next run; an
        // exception from one callback stops the rest.
        for (BaseTask callback : callbacks) {
            callback.run();
        }
    }
}
