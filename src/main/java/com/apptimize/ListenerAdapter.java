/*
 * Forwards view events for objects the tracker has bound: each one becomes an ObjectViewTask on
 * the tracker's dispatcher, and the image listener is then flushed.
 */
package com.apptimize;

class ListenerAdapter implements ViewListener {
    final ActivityViewTracker tracker;

    ListenerAdapter(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(Object obj, int action) {
        ViewBinder viewBinder = tracker.objectViews.get(obj);
        if (viewBinder != null) {
            tracker.dispatcher.dispatch(new ObjectViewTask(this, obj, action, viewBinder));
            tracker.imageListener.flush();
        }
    }
}
