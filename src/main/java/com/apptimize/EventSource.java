/*
 * Remembers the last StartEvent visited and forgets it when an ExperimentVariant is visited or a
 * new root is handled, so getStartEvent is non-null only while the walk is inside a start entry.
 */
package com.apptimize;

/**
 * Step that keeps the start entry (instant update or winner) whose changes are being walked.
 */
class EventSource extends StepHandler<StartEvent, StartEvent> {
    EventStage eventStage;
    private StartEvent startEvent;

    EventSource() {
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        this.startEvent = startEvent;
        return true;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        this.startEvent = null;
        return true;
    }

    StartEvent getStartEvent() {
        return startEvent;
    }

    @Override
    void handle(NodeFilter root) {
        // Cleared for every handled root, so an entry from one walk is never reported in the next.
        startEvent = null;
    }
}
