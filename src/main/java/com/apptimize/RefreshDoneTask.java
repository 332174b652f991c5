/*
 * Task whose only step is the engine's submitRefresh call.
 */
package com.apptimize;

/**
 * After a refresh: tells the data listeners that fresh data is there.
 */
class RefreshDoneTask extends BaseTask {
    final Engine owner;

    RefreshDoneTask(Engine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.submitRefresh();
    }
}
