/*
 * Wraps a task so that running it later, once it has been posted, hands it to the owner's
 * runInline.
 */
package com.apptimize;

class ViewPostedTask extends BaseTask {
    final UiThreadRunner owner;
    final BaseTask task;

    ViewPostedTask(UiThreadRunner owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.runInline(task);
    }
}
