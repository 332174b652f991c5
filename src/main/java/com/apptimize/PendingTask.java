/*
 * Pairs a task with a completion flag; volatile makes a write on one thread visible to the waiting
 * thread.
 */
package com.apptimize;

/**
 * A task handed to the looper thread; its caller waits on it until done is set.
 */
final class PendingTask {
    final BaseTask task;
    volatile boolean done;

    PendingTask(BaseTask task) {
        this.task = task;
    }
}
