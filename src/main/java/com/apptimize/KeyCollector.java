/*
 * A walk step that records whether the most recent experiment visited belongs to the watched id
 * set. Every visit returns true so the walk goes on, and callers read isAccepted afterwards.
 */
package com.apptimize;

import java.util.Set;

/**
 * Step that tells whether the experiment being walked is one of the active (watched) ones; all are when none is.
 */
class KeyCollector extends StepHandler<Set<Long>, Boolean> {
    private final Set<Long> activeIds;
    private boolean accepted = true;

    KeyCollector(Set<Long> activeIds) {
        this.activeIds = activeIds;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        // An empty set accepts everything; otherwise a match on either the experiment id or the
        // test id is enough.
        accepted = activeIds.isEmpty() || activeIds.contains(experiment.getExperimentId()) || activeIds.contains(experiment.getTestId());
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        // Resets to accepted, so no rejection carries past a start event.
        accepted = true;
        return true;
    }

    boolean isAccepted() {
        return accepted;
    }

    @Override
    void handle(NodeFilter root) {
        accepted = true;
    }
}
