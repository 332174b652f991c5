/*
 * After a hooked layout call on an AdapterView, looks up the trackers registered for that view's
 * adapter and runs each one through the UI runner. Calls on other objects, or for adapters with no
 * registered trackers, return without doing anything.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hook on the layout methods of list, grid and gallery views: rebuilds the nodes registered for
 * the view's adapter.
 */
class AdapterCallback implements MethodHookRegistry.Callback {

    final AdapterViewHooks hooks;

    AdapterCallback(AdapterViewHooks hooks, Object access) {
        this.hooks = hooks;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        if (!(thisObject instanceof AdapterView)) {
            return;
        }
        List<AdapterViewTracker> items;
        // The list is copied while the hooks lock is held and run after the lock is released.
        // Trackers can then register or unregister during the runs without changing the list being
        // iterated.
        synchronized (hooks) {
            items = hooks.itemsByAdapter.get(((AdapterView<?>) thisObject).getAdapter());
            if (items == null) {
                return;
            }
            items = new ArrayList<AdapterViewTracker>(items);
        }
        for (AdapterViewTracker item : items) {
            hooks.uiRunner.runInline(new AdapterViewRunTask(this, item));
        }
    }
}
