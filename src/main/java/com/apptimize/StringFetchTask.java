/*
 * Task that puts the active instance's engine user id into the shared reference. It stops early
 * when the cache's verbose log call returns true, and with no active instance it leaves the
 * reference unchanged, so the caller keeps its previous value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the running instance's user id on the SDK thread.
 */
class StringFetchTask extends BaseTask {
    final SyncStringFetcher owner;
    final AtomicReference<String> returnValue;

    StringFetchTask(SyncStringFetcher owner, AtomicReference<String> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.cache != null && Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getUserId")) {
            return;
        }
        if (Apptimize.activeInstance != null) {
            returnValue.set(Apptimize.activeInstance.getEngine().getUserId());
        }
    }
}
