/*
 * Runs on the dispatcher's worker thread. It records the thread's id, marks the dispatcher as
 * running, releases the starting thread through the latch, and then enters the request-processing
 * loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends BaseTask {
    final CountDownLatch threadConditionLatch;
    final TaskDispatcher owner;

    ThreadStartTask(TaskDispatcher owner, CountDownLatch threadConditionLatch) {
        this.owner = owner;
        this.threadConditionLatch = threadConditionLatch;
    }

    @Override
    public void run() {
        final TaskDispatcher owner = this.owner;
        owner.workerThreadId = Thread.currentThread().getId();
        owner.running = true;
        // The fields are set before countDown, so a thread returning from await sees their new
        // values.
        this.threadConditionLatch.countDown();
        owner.processRequests();
    }
}
