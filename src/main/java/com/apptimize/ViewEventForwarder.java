/*
 * Forwards view events to its ActivityViewTracker: a changed view goes to trackView with its
 * trigger, and a removal goes to releaseView.
 */
package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ViewEventListener {

    final ActivityViewTracker owner;

    ViewEventForwarder(ActivityViewTracker bindings) {
        owner = bindings;
    }

    @Override
    public void onViewChanged(ViewRef trigger, View view) {
        owner.trackView(trigger, view);
    }

    @Override
    public void onViewRemoved(ViewRef trigger) {
        owner.releaseView(trigger);
    }
}
