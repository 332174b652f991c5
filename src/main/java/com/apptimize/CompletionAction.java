/*
 * Task wrapper that runs the given task when it is itself run.
 */
package com.apptimize;

/**
 * Runs the caller's task once the listeners are done.
 */
class CompletionAction extends BaseTask {
    final ConfigSyncManager owner;
    final BaseTask task;

    CompletionAction(ConfigSyncManager owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
