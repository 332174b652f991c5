/*
 * Keeps per-test maps keyed by test id: live phases, last variant run, enrollment time and phase
 * at enrollment. updateLiveTests fills the phases and prunes the rest, recordVariantRun reads
 * those phases and the provider's clock, and all methods share the instance lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks, per live test, the variant the user last ran, when the user was enrolled in it and in
 * which phase of the test.
 */
class EnrollmentTracker {
    private final ConfigProvider provider;
    private final Map<Long, Long> phases = new HashMap<Long, Long>();
    private final Map<Long, Integer> variants = new HashMap<Long, Integer>();
    private final Map<Long, Long> enrolledTimes = new HashMap<Long, Long>();
    private final Map<Long, Long> participationPhases = new HashMap<Long, Long>();

    EnrollmentTracker(ConfigProvider provider) {
        this.provider = provider;
    }

    /** Takes the current phases of the live tests and forgets tests that are no longer live. */
    synchronized void updateLiveTests(ExperimentState state) {
        if (state == null) {
            return;
        }
        phases.clear();
        for (ExperimentVariant test : state.getVariantEntries(state.getLiveExperiments())) {
            phases.put(test.getTestId(), test.getPhase());
        }
        // Pruning follows the rebuilt phases, so a test that leaves the live set loses its
        // variant, time and phase; a null state changes nothing.
        variants.keySet().retainAll(phases.keySet());
        enrolledTimes.keySet().retainAll(phases.keySet());
        participationPhases.keySet().retainAll(phases.keySet());
    }

    /**
     * Records that the user runs this variant of the test.
     *
     * @return true when this is the first run of the variant (a new enrollment)
     */
    synchronized boolean recordVariantRun(long testId, int variantId) {
        Integer previous = variants.put(testId, variantId);
        // put returns the prior variant; e.g. running variant 3 of test 7 twice gives true then
        // false, keeping the first time, while switching to 4 gives true and a new time.
        if (previous != null && previous == variantId) {
            return false;
        }
        enrolledTimes.put(testId, provider.getClock().nowMillis());
        // Null when the last update did not list the test; the entry stays until an update without
        // the test prunes it.
        participationPhases.put(testId, phases.get(testId));
        return true;
    }

    /** Test id to the time the user was enrolled in its current variant. */
    synchronized Map<Long, Long> getEnrollmentTimes() {
        return new HashMap<Long, Long>(enrolledTimes);
    }

    /** The phase of the test in which the user was enrolled, or null. */
    synchronized Long getParticipationPhase(long testId) {
        return participationPhases.get(testId);
    }
}
