package com.apptimize;

import java.util.List;

/**
 * Calls the OnExperimentsProcessedListeners on the main thread.
 */
class nn extends BaseTask {
    final il owner;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    nn(il owner, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.owner = owner;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
