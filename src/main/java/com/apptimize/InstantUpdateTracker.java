/*
 * Counts, for each test with instant-update info, how often its update or winner ran. Each key is
 * counted once per session in attribute f; reset starts a new session.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts runs of tests that are also instant updates or winners, once per key and session, in the
 * engine's participation attributes.
 */
class InstantUpdateTracker {
    private final Engine owner;
    /**
     * Keys already counted this session; guarded by the lock on this tracker.
     */
    private final Set<String> tracked = new HashSet<String>();

    InstantUpdateTracker(Engine owner) {
        this.owner = owner;
    }

    synchronized void reset() {
        // After a reset, the next countRuns call counts each key once more.
        tracked.clear();
    }

    /** The tracking key of the test's instant update or winner, or null when it has none. */
    String trackingKey(ApptimizeTestInfo testInfo, boolean winner) {
        // Tests without an entry in the engine's instant-update infos get no key.
        if (testInfo == null || !owner.getInstantUpdateInfos().containsKey(testInfo.getTestName())) {
            return null;
        }
        // For example, test "t" gives "t/winner" when winner is true and "t/update" otherwise.
        return testInfo.getTestName() + (winner ? "/winner" : "/update");
    }

    synchronized void countRuns(Set<String> keys) {
        for (String key : keys) {
            // Null keys, and keys already added this session, are skipped.
            if (key == null || !tracked.add(key)) {
                continue;
            }
            Object count = owner.getAttribute(AttributeType.f, key);
            // A missing or non-Integer stored value starts the count at 1; otherwise, 3 becomes 4.
            owner.setAttribute(AttributeType.f, key, count instanceof Integer ? (Integer) count + 1 : 1);
        }
    }
}
