/*
 * Activity callback that runs its task whenever onActivity is called and ignores the activity
 * passed in.
 */
package com.apptimize;

import android.app.Activity;

class TaskCallback extends ActivityCallback {
    final UiThreadRunner owner;
    final BaseTask task;

    TaskCallback(UiThreadRunner owner, BaseTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.run();
    }
}
