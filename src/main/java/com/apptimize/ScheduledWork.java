/*
 * When run with an active Apptimize instance, it first schedules a refresh on that instance's
 * engine and then calls Apptimize.fetchMetadata. With no active instance it does nothing.
 */
package com.apptimize;

/**
 * Fetches the experiment metadata again.
 */
class ScheduledWork extends BaseTask {
    final ScheduleTask owner;

    ScheduledWork(ScheduleTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Apptimize.cache != null && Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "updateMetadata")) {
            return;
        }
        if (Apptimize.activeInstance != null) {
            Apptimize.activeInstance.getEngine().scheduleRefresh();
            Apptimize.fetchMetadata();
        }
    }
}
