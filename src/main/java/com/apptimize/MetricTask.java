/*
 * A task that, when run, hands its single message to the bridge's retrying send.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends a pushed checksum to the main process.
 */
class MetricTask extends BaseTask {
    private final ServiceBridge bridge;
    private final Message msg;

    MetricTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(msg);
    }
}
