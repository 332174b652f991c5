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
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityRestarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.markResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.markPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }
}
