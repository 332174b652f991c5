package com.apptimize;

final class ExecutorRunnable implements Runnable {
    final Task task;

    ExecutorRunnable(Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        Trace.run(ContextHelper.TAG, task);
    }
}
