/*
 * Maps listener callbacks onto the owning tracker: onActivityResumed calls onActivityStart,
 * onActivityPaused calls onActivityPause and onActivityDestroyed calls releaseActivity.
 */
package com.apptimize;

import android.app.Activity;

// Binds the views of each Activity brought to the front and lets it go
// when it is paused or destroyed.
class ActivityLifecycleHandler implements Listener {
    final ActivityViewTracker owner;

    ActivityLifecycleHandler(ActivityViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.onActivityStart(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.onActivityPause(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        owner.releaseActivity(activity);
    }
}
