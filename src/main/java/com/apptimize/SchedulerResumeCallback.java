/*
 * On resume it has the parent task's scheduler run an ActivityStartTask on the Activity's content
 * view, and it keeps the stored layout, unlike the start callback.
 */
package com.apptimize;

import android.app.Activity;

// Sends the layout of the Activity in front if it changed.
class SchedulerResumeCallback extends ActivityCallback {
    final SchedulerResumeTask task;

    SchedulerResumeCallback(SchedulerResumeTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.scheduler.runOnView(ViewGeometry.getContentView(activity), new ActivityStartTask(task.parent, activity));
    }
}
