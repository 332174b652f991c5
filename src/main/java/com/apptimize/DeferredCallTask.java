/*
 * Runs by calling onTimerExpired on the DeferredCall that owns it.
 */
package com.apptimize;

class DeferredCallTask extends BaseTask {
    final DeferredCall owner;

    DeferredCallTask(DeferredCall owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.onTimerExpired();
    }
}
