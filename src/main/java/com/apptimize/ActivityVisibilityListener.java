/*
 * Handles an activity callback. For a trackable activity it records the activity view's properties
 * as events and attaches listeners to that view and the content view. Unless
 * ActivityViewTracker.enableCount is zero, it then also runs the component pass below.
 */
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
            owner.engine.addEvents(owner.getOrCreateActivityView(activity).collectProperties());
            owner.attachListeners(owner.getOrCreateActivityView(activity), ViewGeometry.getContentView(activity));
            if (ActivityViewTracker.enableCount == 0) {
                return;
            }
        }
        // Reached for an untrackable activity, or after the trackable branch when enableCount is
        // nonzero; here listeners go on the content view with no activity view.
        MethodHookRegistry.enableInterception();
        owner.engine.addEvents(owner.activityComponents(activity));
        owner.attachListeners(null, ViewGeometry.getContentView(activity));
    }
}
