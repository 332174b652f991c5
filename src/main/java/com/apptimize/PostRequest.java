/*
 * A task bound to its dispatcher, with a volatile completion flag that another thread can read.
 */
package com.apptimize;

/**
 * A task queued for the dispatcher's worker thread.
 */
final class PostRequest {
    final TaskDispatcher owner;
    final BaseTask task;
    volatile boolean done;

    PostRequest(TaskDispatcher owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }
}
