/*
 * Runs on the given looper and dispatches each message by its what code to a bridge method: 1 goes
 * to handleEvent, 2 to noop and 3 to handleDelayedCheck. Any other code falls back to Handler's
 * default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the messages the main process sends back to this process's bridge.
 */
class ServiceHandler extends Handler {
    private final ServiceBridge bridge;

    ServiceHandler(ServiceBridge bridge, Looper looper) {
        // Every message is handled on the thread that owns this looper, one at a time.
        super(looper);
        this.bridge = bridge;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                bridge.handleEvent(msg);
                break;
            case 2:
                bridge.noop();
                break;
            case 3:
                bridge.handleDelayedCheck(msg);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
