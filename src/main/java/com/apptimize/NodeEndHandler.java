/*
 * Hook callback that, after a hooked call on a view, ends the tree node bound to that view by
 * queuing a NodeEndTask on the view's UI runner.
 */
package com.apptimize;

import android.view.View;

/**
 * Hook on a view leaving its window: ends the view's node.
 */
class NodeEndHandler implements MethodHookRegistry.Callback {

    final ViewBindingManager manager;

    NodeEndHandler(ViewBindingManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        if (!(thisObject instanceof View)) {
            return;
        }
        View view = (View) thisObject;
        Node node = manager.get(view);
        // Views with no bound node are left alone, and so is any target that is not a View.
        if (node != null) {
            manager.getUiRunner().runOnView(view, new NodeEndTask(this, node));
        }
    }
}
