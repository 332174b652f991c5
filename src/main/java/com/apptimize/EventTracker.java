package com.apptimize;

/**
 * Upload side of the SDK as the API and the dashboard channel reach it.
 */
interface EventTracker {
    /** Uploads the pending events and metrics now. */
    void flush();

    /** Records that the user was shown the given variant's test. */
    void trackVariant(long variantId);
}
