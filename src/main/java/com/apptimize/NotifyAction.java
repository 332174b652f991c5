/*
 * Runnable that hands one state transition (old state, new state and the change between them) to
 * every listener registered on the ConfigSyncManager.
 */
package com.apptimize;

/**
 * Tells the state listeners that the evaluated state changed.
 */
class NotifyAction implements Runnable {
    final ConfigSyncManager owner;
    final ExperimentState oldState;
    final ExperimentState newState;
    final StateChange change;

    NotifyAction(ConfigSyncManager owner, ExperimentState oldState, ExperimentState newState, StateChange change) {
        this.owner = owner;
        this.oldState = oldState;
        this.newState = newState;
        this.change = change;
    }

    @Override
    public void run() {
        // Each listener gets the same three objects, in list order, on whichever thread runs this.
        for (StateListener listener : owner.listeners) {
            listener.onStateChanged(oldState, newState, change);
        }
    }
}
