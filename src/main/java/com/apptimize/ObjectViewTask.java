/*
 * Task with two modes, chosen by the constructor that built it. With a binder, it only rebinds
 * that binder against the tracker's candidates. Otherwise it checks the object's visibility entry.
 * It then either binds the object, by getting or creating its item, queuing the item's properties
 * as engine events and attaching listeners to the view, or it queues the object's component events
 * and attaches listeners with no item.
 */
package com.apptimize;

import android.view.View;

// Binds the view of a tracked object (created with its view and location),
// or matches an object's bound view again after an event on it.
class ObjectViewTask extends BaseTask {
    final ActivityViewTracker owner;
    final Object object;
    final View view;
    final Integer location;
    final ViewBinder binder;

    ObjectViewTask(ActivityViewTracker owner, Object object, View view, Integer location) {
        this.owner = owner;
        this.object = object;
        this.view = view;
        this.location = location;
        this.binder = null;
    }

    /**
     * The action code is stored in location, and view stays null.
     */
    ObjectViewTask(ListenerAdapter adapter, Object object, int action, ViewBinder binder) {
        this.owner = adapter.tracker;
        this.object = object;
        this.view = null;
        this.location = action;
        this.binder = binder;
    }

    @Override
    public void run() {
        if (binder != null) {
            binder.rebind(owner.candidates);
            return;
        }
        // Only an entry equal to Boolean.TRUE takes this path; a missing or null entry goes to the
        // component-event path below.
        if (Boolean.TRUE.equals(owner.visibility.get(object))) {
            MethodHookRegistry.disableInterception();
            ViewBinder item = owner.getOrCreateObjectItem(object, view, location);
            owner.engine.addEvents(item.collectProperties());
            owner.attachListeners(item, view);
            return;
        }
        MethodHookRegistry.enableInterception();
        owner.engine.addEvents(owner.objectComponents(object, location));
        owner.attachListeners(null, view);
    }
}
