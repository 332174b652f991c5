/*
 * Task that hands the one activity it was created with to its UiThreadRunner's runForActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner extends BaseTask {
    final UiThreadRunner owner;
    final Activity activity;

    ActivityTaskRunner(UiThreadRunner owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        owner.runForActivity(activity);
    }
}
