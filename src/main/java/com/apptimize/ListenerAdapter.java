package com.apptimize;

class ListenerAdapter implements ViewListener {
    final ActivityViewTracker tracker;

    private ListenerAdapter(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(Object obj, int action) {
        ViewBinder viewBinder = tracker.objectViews.get(obj);
        if (viewBinder != null) {
            tracker.dispatcher.post(new ObjectViewTask(this, obj, action, viewBinder));
            tracker.sessionManager.flush();
        }
    }
}
