package com.apptimize;

import android.app.Activity;
import android.view.View;

class ScreenTrackerListener implements ActivityViewHandler {
    final ActivityViewTracker owner;

    private ScreenTrackerListener(ActivityViewTracker activityViewTracker) {
        owner = activityViewTracker;
    }

    @Override
    public void onObjectAttached(Object obj, Activity activity) {
        ActivityViewTracker.access$3000(owner, obj, activity);
    }

    @Override
    public void onObjectDetached(Object obj) {
        ActivityViewTracker.access$3100(owner, obj);
    }

    @Override
    public void onObjectUpdated(Object obj) {
    }

    @Override
    public void onObjectDestroyed(Object obj) {
        ActivityViewTracker.access$3400(owner, obj);
    }

    @Override
    public void onObjectView(Object obj, View view) {
        if (view != null) {
            owner.trackObjectView(obj, view, owner.contentLoader.getCache().lookup(obj));
        }
    }
}
