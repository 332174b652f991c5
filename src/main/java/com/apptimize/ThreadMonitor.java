/*
 * Helper that returns a thread's id, boxed as a Long, for use as a sort key.
 */
package com.apptimize;

/**
 * Thread helpers.
 */
final class ThreadMonitor {
    private ThreadMonitor() {
    }

    /** Key that orders threads by their id. */
    static Long getSortKey(Thread thread) {
        return Long.valueOf(thread.getId());
    }
}
