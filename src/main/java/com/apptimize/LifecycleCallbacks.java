/*
 * Adapts the per-activity Listener to ActivityTracker and forwards only resume and pause; all
 * other events fall to the interface's empty defaults.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds the resumed and paused activities into an ActivityTracker.
 */
class LifecycleCallbacks implements Listener {
    final ActivityTracker owner;

    LifecycleCallbacks(ActivityTracker owner, Object access) {
        this.owner = owner;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.markResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.markPaused(activity);
    }
}
