/*
 * Task that, when run, sends one prepared Message through the bridge's retrying send.
 */
package com.apptimize;

import android.os.Message;

/**
 * Asks the main process for its checksums.
 */
class SyncTask extends BaseTask {
    private final ServiceBridge bridge;
    private final Message msg;

    SyncTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(msg);
    }
}
