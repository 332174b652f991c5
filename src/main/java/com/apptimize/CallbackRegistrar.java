package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registrar of engine callbacks: b() runs every registered callback.
 */
class CallbackRegistrar {
    private final List<BaseTask> callbacks = new CopyOnWriteArrayList<BaseTask>();

    void a(BaseTask callback) {
        callbacks.add(callback);
    }

    void b() {
        for (BaseTask callback : callbacks) {
            callback.run();
        }
    }
}
