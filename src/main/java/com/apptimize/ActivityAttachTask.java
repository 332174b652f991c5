/*
 * Task that feeds an already-running activity through the dispatcher as if it had just been
 * created, started and resumed, in that order.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Replays the creation, start and resume of the activity that was already in front when the
 * ActivityTracker was created.
 */
class ActivityAttachTask extends BaseTask {
    final ActivityTracker owner;
    final ActivityLifecycleDispatcher dispatcher;
    final Activity activity;

    ActivityAttachTask(ActivityTracker owner, ActivityLifecycleDispatcher dispatcher, Activity activity) {
        this.owner = owner;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A replayed creation has no saved state, so null is passed as the Bundle.
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityResumed(activity);
    }
}
