/*
 * Task that reads the engine's state once and passes it to each registered data listener.
 */
package com.apptimize;

/**
 * Tells the data listeners, off the engine's thread, that the engine has new data.
 */
class NotifyDataListenersTask extends BaseTask {
    final Engine owner;

    NotifyDataListenersTask(Engine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Read before the loop, so all listeners get the same state object.
        ExperimentState state = owner.getState();
        for (EngineDataListener listener : owner.dataListeners) {
            listener.onDataProcessed(state);
        }
    }
}
