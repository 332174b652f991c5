/*
 * Turns engine callbacks into work for the view tracker. An enrollment change asks the tracker to
 * post an update, and a tracked event queues a NotifyListenersTask on the tracker's dispatcher.
 */
package com.apptimize;

import java.util.Map;

// Forwards engine changes to the tracked views.
class ExperimentForwarder implements EngineEventListener {
    final ActivityViewTracker tracker;

    ExperimentForwarder(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    // A test's enrollment changed: reload the visual changes.
    @Override
    public void onEnrollmentUsed(long testId) {
        tracker.postUpdate();
    }

    // An event was tracked: match the views again.
    @Override
    public void onEvent(String name, EventType type, Map<String, Object> properties) {
        tracker.dispatcher.dispatch(new NotifyListenersTask(this));
    }
}
