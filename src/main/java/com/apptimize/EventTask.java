/*
 * Wraps one prepared Message; running the task hands it to the bridge's sendWithRetry. Where and
 * when that happens is up to whatever executes the task.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends a recorded call to the main process.
 */
class EventTask extends BaseTask {
    private final ServiceBridge bridge;
    private final Message msg;

    EventTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(msg);
    }
}
