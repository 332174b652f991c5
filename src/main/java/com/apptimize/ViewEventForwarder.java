package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ViewEventListener {

    final ActivityViewTracker owner;

    private ViewEventForwarder(ActivityViewTracker bindings) {
        owner = bindings;
    }

    @Override
    public void onViewChanged(Trigger trigger, View view) {
        ActivityViewTracker.trackView(owner, trigger, view);
    }

    @Override
    public void onViewRemoved(Trigger trigger) {
        ActivityViewTracker.releaseView(owner, trigger);
    }
}
