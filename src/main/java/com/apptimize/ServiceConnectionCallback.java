/*
 * Handles the binding's connect and disconnect events. On connect it stores a Messenger for the
 * binder in the bridge, registers this process's pid and tells the bridge's listener, if any, that
 * it started. On disconnect it resets the bridge and tells the listener that it stopped.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Connects a ServiceBridge to the library's service in the main process.
 */
class ServiceConnectionCallback implements ServiceConnection {
    private final ServiceBridge bridge;

    ServiceConnectionCallback(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        bridge.remote = new Messenger(binder);
        bridge.registerPid();
        if (bridge.listener != null) {
            bridge.listener.onStart();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bridge.reset();
        if (bridge.listener != null) {
            bridge.listener.onStop();
        }
    }
}
