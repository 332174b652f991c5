/*
 * Walk step that holds the variant ids already marked; markPersisted returns true only the first
 * time an id is seen.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Step that remembers which variants got a metrics record in this walk.
 */
class PersistStage extends StepHandler<Long, Boolean> {
    private final Set<Long> persisted = new HashSet<Long>();

    PersistStage() {
    }

    boolean markPersisted(Long id) {
        return persisted.add(id);
    }

    @Override
    void handle(NodeFilter root) {
        // Cleared on every handle call, so each walk starts with no ids.
        persisted.clear();
    }
}
