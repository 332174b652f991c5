/*
 * Queues tasks and keeps at most one drain loop running on the executor, which polls the queue and
 * runs tasks in submission order. The running flag decides whether a new submit must start a loop,
 * and submit and drain read and write it only under the instance lock.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one after another, in order, on an executor.
 */
class SerialTaskExecutor {
    private final Executor executor;
    private final Queue<BaseTask> tasks = new ArrayDeque<BaseTask>();
    private boolean running = false;

    SerialTaskExecutor(Executor executor) {
        this.executor = executor;
    }

    void submit(BaseTask task) {
        synchronized (this) {
            tasks.add(task);
            // A running loop is sure to pick up this task, because drain clears running only after
            // finding the queue empty under the same lock.
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        for (;;) {
            BaseTask task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                AppLog.errorForced(SerialTaskExecutor.class.getSimpleName(), "Task failed", e);
            }
        }
    }
}
