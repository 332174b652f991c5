/*
 * After setAdapter on an AdapterView, finds the view's node. Only when that node is an
 * AdapterViewTracker does it register the node under the view and schedule a refresher on that
 * view.
 */
package com.apptimize;

import android.widget.AdapterView;

/**
 * Hook on {@code setAdapter}: registers the view's node for the new adapter and refreshes it.
 */
class AdapterItemCallback implements MethodHookRegistry.Callback {

    final AdapterViewHooks hooks;

    AdapterItemCallback(AdapterViewHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        if (!(thisObject instanceof AdapterView)) {
            return;
        }
        AdapterView<?> view = (AdapterView<?>) thisObject;
        Node node = hooks.host.get(view);
        if (node instanceof AdapterViewTracker) {
            hooks.registerItem(view, (AdapterViewTracker) node);
            hooks.uiRunner.runOnView(view, new AdapterViewRefresher(this, (AdapterViewTracker) node));
        }
    }
}
