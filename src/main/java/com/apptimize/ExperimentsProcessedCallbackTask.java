/*
 * Task that calls each OnExperimentsProcessedListener it was given.
 */
package com.apptimize;

import java.util.List;

/**
 * Calls the OnExperimentsProcessedListeners on the main thread.
 */
class ExperimentsProcessedCallbackTask extends BaseTask {
    final Engine owner;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ExperimentsProcessedCallbackTask(Engine owner, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.owner = owner;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // Calls listeners in list order; a listener that throws stops the ones after it.
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
