package com.apptimize;

/**
 * Checks again, after a delay, a state whose checksum differed from the main process's, and
 * reports a mismatch that is still there.
 */
class DelayedCheckTask extends BaseTask {
    private final ServiceBridge bridge;
    private final String session;
    private final long time;
    private final long expected;

    DelayedCheckTask(ServiceBridge bridge, String session, long time, long expected) {
        this.bridge = bridge;
        this.session = session;
        this.time = time;
        this.expected = expected;
    }

    @Override
    public void run() {
        Lifecycle lifecycle = bridge.router.lookup(session).getLifecycle();
        long actual;
        synchronized (lifecycle) {
            lifecycle.load();
            actual = lifecycle.checksum();
        }
        if (actual != time) {
            AppLog.warning(ServiceBridge.tag, "State " + session + " still differs from the main process: "
                    + actual + " (was " + expected + "), expected " + time);
            bridge.dispatcher.recordEvent(ErrorCode.MISMATCH,
                    new ActionRequestParams(bridge, session, "check", new Object[0], time, actual));
        }
    }
}
