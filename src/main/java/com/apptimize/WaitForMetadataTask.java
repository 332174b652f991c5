/*
 * Captures the clock's current time in milliseconds and immediately runs a MetadataWaitTask with
 * it. That task later uses this time to report the total wait duration.
 */
package com.apptimize;

final class WaitForMetadataTask extends BaseTask {
    final ApptimizeOptions options;
    final Reason reason;

    WaitForMetadataTask(ApptimizeOptions options, Reason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        final long waitForMetadataStart = Apptimize.runtime.getClock().nowMillis();
        TaskDispatcher.runImmediate(
                new MetadataWaitTask(this, waitForMetadataStart));
    }
}
