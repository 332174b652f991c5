/*
 * Task that defers the UI runner's dispatch of the wrapped task until this task itself runs.
 */
package com.apptimize;

class QueuedDispatchTask extends BaseTask {
    final UiThreadRunner owner;
    final BaseTask task;

    QueuedDispatchTask(UiThreadRunner owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.dispatch(task);
    }
}
