/*
 * Holds one flag fixed at construction, which shouldWaitForMetadata returns unchanged every time.
 */
package com.apptimize;

/**
 * Runtime settings: whether setup waits for the experiment metadata (only the process that
 * fetches it does).
 */
class Settings {
    private final boolean waitForMetadata;

    Settings(boolean waitForMetadata) {
        this.waitForMetadata = waitForMetadata;
    }

    boolean shouldWaitForMetadata() {
        return waitForMetadata;
    }
}
