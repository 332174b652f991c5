/*
 * Reloads a session's lifecycle state, recomputes its checksum and compares it with the checksum
 * the main process sent. A mismatch is logged with both local checksums and recorded as a MISMATCH
 * event; a match does nothing.
 */
package com.apptimize;

/**
 * Checks again, after a delay, a state whose checksum differed from the main process's, and
 * reports a mismatch that is still there.
 */
class DelayedCheckTask extends BaseTask {
    private final ServiceBridge bridge;
    private final String session;
    private final long msgChecksum;
    private final long myChecksum;

    DelayedCheckTask(ServiceBridge bridge, String session, long msgChecksum, long myChecksum) {
        this.bridge = bridge;
        this.session = session;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        Lifecycle lifecycle = bridge.router.lookup(session).getLifecycle();
        long actual;
        // Loading and checksumming under the lifecycle's lock keeps other threads from changing
        // the state between the two calls.
        synchronized (lifecycle) {
            lifecycle.load();
            actual = lifecycle.checksum();
        }
        if (actual != msgChecksum) {
            AppLog.warning(ServiceBridge.tag, "State " + session + " still differs from the main process: "
                    + actual + " (was " + myChecksum + "), expected " + msgChecksum);
            bridge.errorReporter.recordEvent(ErrorCode.MISMATCH,
                    new ActionRequestParams(bridge, session, "check", new Object[0], msgChecksum, actual));
        }
    }
}
