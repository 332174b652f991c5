/*
 * Runs one activity callback, wrapping it in Monitor begin and onFinished calls when a Monitor is
 * current.
 */
package com.apptimize;

import android.app.Activity;

class CallbackTask extends BaseTask {
    final UiThreadRunner owner;
    final ActivityCallback listener;
    final Activity activity;

    CallbackTask(UiThreadRunner owner, ActivityCallback listener, Activity activity) {
        this.owner = owner;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (Monitor.current != null) {
                Monitor.current.begin(listener);
            }
            listener.onActivity(activity);
        } finally {
            if (Monitor.current != null) {
                Monitor.current.onFinished();
            }
        }
    }
}
