/*
 * Wraps a task as a Runnable that runs it through Trace.run with the ContextHelper tag.
 */
package com.apptimize;

final class ExecutorRunnable implements Runnable {
    final BaseTask task;

    ExecutorRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Trace.run(ContextHelper.TAG, task);
    }
}
