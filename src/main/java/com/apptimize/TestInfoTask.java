/*
 * Task that puts the active instance's test infos into the shared reference. It stops early when
 * the cache's verbose log call returns true, and with no active instance it leaves the reference
 * unchanged, so the caller keeps its previous value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the test infos of the running instance on the SDK thread.
 */
class TestInfoTask extends BaseTask {
    final TestInfoProvider owner;
    final AtomicReference<Map<String, ApptimizeTestInfo>> returnValue;

    TestInfoTask(TestInfoProvider owner, AtomicReference<Map<String, ApptimizeTestInfo>> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.cache != null && Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, "getTestInfo")) {
            return;
        }
        if (Apptimize.activeInstance != null) {
            returnValue.set(Apptimize.activeInstance.getTestInfos());
        }
    }
}
