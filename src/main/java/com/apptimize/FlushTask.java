/*
 * Holds one Message and sends it through the bridge when run.
 */
package com.apptimize;

import android.os.Message;

/**
 * Asks the main process to persist and push its state.
 */
class FlushTask extends BaseTask {
    private final ServiceBridge bridge;
    private final Message msg;

    FlushTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Sends the same Message object given at construction; retrying is left to sendWithRetry.
        bridge.sendWithRetry(msg);
    }
}
