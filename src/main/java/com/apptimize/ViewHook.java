/*
 * Brings a view's tracked node up to date after a hooked call on that view: it looks up the node
 * and runs a NodeRunTask for it through the UI runner.
 */
package com.apptimize;

import android.view.View;

/**
 * Hook on an eligible view's own method: brings the view's node up to date.
 */
class ViewHook implements MethodHookRegistry.Callback {

    final ViewTracker tracker;

    ViewHook(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        if (!(thisObject instanceof View)) {
            return;
        }
        View view = (View) thisObject;
        Node node = tracker.bindingManager.get(view);
        // A view with no node is not tracked, so the call is ignored.
        if (node != null) {
            tracker.uiRunner.runOnView(view, new NodeRunTask(this, node));
        }
    }
}
