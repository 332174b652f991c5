/*
 * Rebuilds a view group's node after a hooked child add or remove call returns, by flushing the
 * group passed as the call's first argument.
 */
package com.apptimize;

/**
 * Hook on the method that adds or removes a child of a view group (the group is the first
 * argument): rebuilds the children of the group's node.
 */
class ViewGroupHook extends NodeFlushHandler {

    ViewGroupHook(ViewTracker tracker) {
        super(tracker.bindingManager);
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        flush(args[0]);
    }
}
