/*
 * Clears the parent's stored layout, then has the scheduler run an ActivityStartTask on the
 * Activity's content view.
 */
package com.apptimize;

import android.app.Activity;

// Sends the whole layout of the Activity in front.
class SchedulerStartCallback extends ActivityCallback {
    final SchedulerStartTask task;

    SchedulerStartCallback(SchedulerStartTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        // Clearing first means the task runs against an empty stored layout rather than the
        // previous Activity's.
        task.parent.clearLayout();
        task.scheduler.runOnView(ViewGeometry.getContentView(activity), new ActivityStartTask(task.parent, activity));
    }
}
