/*
 * Calls onFlushPending on each listener of the sync manager, in the list's order.
 */
package com.apptimize;

/**
 * Tells the state listeners to flush their pending work.
 */
class FlushPendingAction implements Runnable {
    final ConfigSyncManager owner;

    FlushPendingAction(ConfigSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reads the owner's list at run time, so listeners added before the run are included.
        for (StateListener listener : owner.listeners) {
            listener.onFlushPending();
        }
    }
}
