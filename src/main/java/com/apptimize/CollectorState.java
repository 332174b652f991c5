/*
 * Visitor that lets the walk descend through experiments and start entries. It records each
 * variable name while the key collector accepts and uploads aren't stopped.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the values the active, running experiments set.
 */
class CollectorState extends NoOpVisitor {
    KeyCollector keyCollector;
    UploadState uploadState;
    Set<String> collectedKeys = new HashSet<String>();

    @Override
    public boolean visit(ExperimentVariant experiment) {
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        return true;
    }

    @Override
    public boolean visit(VariableValue change) {
        // Both keyCollector and uploadState must be set before the walk, or this throws
        // NullPointerException.
        if (keyCollector.isAccepted() && !uploadState.isStopped()) {
            collectedKeys.add(change.getName());
        }
        return true;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        // Error events go through the same check as variable values.
        return visit((VariableValue) change);
    }
}
