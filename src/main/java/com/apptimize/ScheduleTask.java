/*
 * Runs a ScheduledWork that wraps this task at once through TaskDispatcher.runImmediate.
 */
package com.apptimize;

final class ScheduleTask extends BaseTask {
    @Override
    public void run() {
        TaskDispatcher.runImmediate(
                new ScheduledWork(this));
    }
}
