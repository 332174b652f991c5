/*
 * Visitor stage whose variant visit returns eventStage.isActive(), so eventStage must be assigned
 * before the first visit.
 */
package com.apptimize;

/**
 * Ends the walk at the variants that do not count for the user, so none of their changes is visited.
 */
class TerminalStage extends NoOpVisitor {
    UploadState uploadState;
    KeyCollector keyCollector;
    EventStage eventStage;

    TerminalStage(Object owner) {
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        return eventStage.isActive();
    }

}
