/*
 * EventEntry that adds nothing; all three values go to the superclass unchanged.
 */
package com.apptimize;

/**
 * Snapshot of one test for the data sink: test id, phase and variant id (-1 when unknown).
 */
class TestSnapshot extends EventEntry {
    TestSnapshot(long testId, long phase, long variantId) {
        super(testId, phase, variantId);
    }
}
