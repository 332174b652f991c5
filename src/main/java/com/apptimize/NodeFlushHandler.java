/*
 * Hook callback that, after a hooked call on a view, queues a NodeFlushTask for that view's bound
 * node on the view's UI runner; afterCall only forwards the call's target.
 */
package com.apptimize;

import android.view.View;

/**
 * Hook on a view whose children changed: rebuilds the children of the view's node.
 */
class NodeFlushHandler implements MethodHookRegistry.Callback {

    final ViewBindingManager manager;

    NodeFlushHandler(ViewBindingManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        flush(thisObject);
    }

    /**
     * Can also be called directly; a target that is not a View, or that has no bound node, is
     * ignored.
     */
    void flush(Object target) {
        if (!(target instanceof View)) {
            return;
        }
        View view = (View) target;
        Node node = manager.get(view);
        if (node != null) {
            manager.getUiRunner().runOnView(view, new NodeFlushTask(this, node));
        }
    }
}
