/*
 * Task that reports a sync result to the owner and then runs an optional follow-up task.
 */
package com.apptimize;

/**
 * Runs when a refresh has been fetched and applied: handles the sync result, then the caller's task.
 */
class FetchDoneTask extends BaseTask {
    final Engine owner;
    final Snapshot currentState;
    final BaseTask callbackTask;

    FetchDoneTask(Engine owner, Snapshot currentState, BaseTask callbackTask) {
        this.owner = owner;
        this.currentState = currentState;
        this.callbackTask = callbackTask;
    }

    @Override
    public void run() {
        // The sync result is handled first, so the follow-up runs only after the owner has seen
        // the new state; both run on the thread that runs this task.
        owner.handleSyncResult(currentState);
        if (callbackTask != null) {
            callbackTask.run();
        }
    }
}
