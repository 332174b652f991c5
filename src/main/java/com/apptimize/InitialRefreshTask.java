/*
 * When run, asks the engine to process a request that ends with a RefreshDoneTask for the same
 * engine.
 */
package com.apptimize;

/**
 * The engine's first refresh, run from the constructor or later from runPendingTask().
 */
class InitialRefreshTask extends BaseTask {
    final Engine owner;

    InitialRefreshTask(Engine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.processRequest(new RefreshDoneTask(owner));
    }
}
