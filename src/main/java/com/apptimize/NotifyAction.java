package com.apptimize;

/**
 * Tells the state listeners that the evaluated state changed.
 */
class NotifyAction implements Runnable {
    final ConfigSyncManager owner;
    final s1 oldState;
    final s1 newState;
    final StateChange change;

    NotifyAction(ConfigSyncManager owner, s1 oldState, s1 newState, StateChange change) {
        this.owner = owner;
        this.oldState = oldState;
        this.newState = newState;
        this.change = change;
    }

    @Override
    public void run() {
        for (StateListener listener : owner.listeners) {
            listener.onStateChanged(oldState, newState, change);
        }
    }
}
