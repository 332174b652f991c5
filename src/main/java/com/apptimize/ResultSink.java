/*
 * Forwards each non-null record id to the engine's updateEnrollmentForTest; null ids are dropped.
 */
package com.apptimize;

// Receives the ids of the changes shown in tracked views and records
// them with the engine, which tracks the variant as run.
class ResultSink {
    final ActivityViewTracker owner;

    ResultSink(ActivityViewTracker owner) {
        this.owner = owner;
    }

    void accept(Long recordId) {
        if (recordId != null) {
            owner.engine.updateEnrollmentForTest(recordId);
        }
    }
}
