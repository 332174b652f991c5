/*
 * Forwards per-object view events to an ActivityViewTracker. Binding to an activity records
 * visibility, detaching releases the object's views and releasing clears them. Binding a view
 * tracks it under the id that the binding manager's view tracker gives the object, and
 * attachTarget does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ScreenTrackerListener implements ActivityViewHandler {
    final ActivityViewTracker owner;

    ScreenTrackerListener(ActivityViewTracker activityViewTracker) {
        owner = activityViewTracker;
    }

    @Override
    public void bindActivity(Object obj, Activity activity) {
        owner.recordVisibility(obj, activity);
    }

    @Override
    public void onDetach(Object obj) {
        owner.releaseObjectViews(obj);
    }

    @Override
    public void attachTarget(Object obj) {
    }

    @Override
    public void releaseTarget(Object obj) {
        owner.clearObjectViews(obj);
    }

    @Override
    public void bindView(Object obj, View view) {
        // A null view is ignored rather than tracked.
        if (view != null) {
            owner.trackObjectView(obj, view, owner.bindingManager.getViewTracker().getViewId(obj));
        }
    }
}
