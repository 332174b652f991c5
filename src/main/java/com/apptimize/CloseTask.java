/*
 * Sends the close message stamped with this process's pid, unbinds, resets the bridge, and finally
 * tells the listener it stopped.
 */
package com.apptimize;

import android.os.Message;

/**
 * Tells the main process this process leaves, then unbinds from the service.
 */
class CloseTask extends BaseTask {
    private final ServiceBridge bridge;
    private final Message msg;

    CloseTask(ServiceBridge bridge, Message msg) {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run() {
        msg.arg1 = bridge.getPid();
        // Sent before unbinding, while the connection still exists.
        bridge.sendWithRetry(msg);
        try {
            bridge.context.unbindService(bridge.connection);
        } catch (IllegalArgumentException e) {
            AppLog.warning(ServiceBridge.tag, "Service was not bound", e);
        }
        bridge.reset();
        if (bridge.listener != null) {
            bridge.listener.onStop();
        }
    }
}
