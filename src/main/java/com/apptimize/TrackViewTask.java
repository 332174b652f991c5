/*
 * Task that works on the activity in front. For a trackable activity it builds a view item and
 * queues that item's properties; otherwise it queues the activity's view components. Either way it
 * then attaches listeners to the view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Binds the window view of a popup or dialog shown over the Activity in front.
class TrackViewTask extends BaseTask {
    final ActivityViewTracker owner;
    final ViewRef viewRef;
    final View view;

    TrackViewTask(ActivityViewTracker owner, ViewRef viewRef, View view) {
        this.owner = owner;
        this.viewRef = viewRef;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = owner.dispatcher.getCurrentActivity();
        // Stops when no activity is in front or the referenced target is gone.
        if (activity == null || viewRef.getTarget() == null) {
            return;
        }
        // A trackable activity turns interception off and binds the listeners to the item;
        // otherwise interception is turned on and the listeners attach with no item.
        if (owner.isTrackable(activity)) {
            MethodHookRegistry.disableInterception();
            ViewBinder item = owner.getOrCreateViewItem(activity, viewRef, view);
            owner.engine.addEvents(item.collectProperties());
            owner.attachListeners(item, view);
            return;
        }
        MethodHookRegistry.enableInterception();
        owner.engine.addEvents(owner.viewComponents(activity, viewRef));
        owner.attachListeners(null, view);
    }
}
