/*
 * A task whose run calls drainTasks on its owning TaskDispatcher, so posting it drains the owner's
 * pending tasks on whichever thread runs it.
 */
package com.apptimize;

/**
 * Runs on the looper thread and runs the tasks handed to it.
 */
final class DrainTask extends BaseTask {
    final TaskDispatcher owner;

    DrainTask(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainTasks();
    }
}
