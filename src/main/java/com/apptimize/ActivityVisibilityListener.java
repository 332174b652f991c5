package com.apptimize;

import android.app.Activity;

class ActivityVisibilityListener extends ActivityCallback {
    final ActivityViewTracker owner;

    ActivityVisibilityListener(ActivityViewTracker activityViewTracker) {
        owner = activityViewTracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (owner.isTrackable(activity)) {
            MethodHookRegistry.disableInterception();
            owner.lifecycle.apply(ActivityViewTracker.access$1500(owner, activity).getConfig());
            ActivityViewTracker.access$1600(owner, ActivityViewTracker.access$1500(owner, activity), ViewGeometry.fromActivity(activity));
            if (ActivityViewTracker.enableCount == 0) {
                return;
            }
        }
        MethodHookRegistry.enableInterception();
        owner.lifecycle.apply(ActivityViewTracker.access$1700(owner, activity));
        ActivityViewTracker.access$1600(owner, null, ViewGeometry.fromActivity(activity));
    }
}
