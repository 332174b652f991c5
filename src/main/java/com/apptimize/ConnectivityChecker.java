/*
 * Decides whether network requests are to be skipped by combining an offline flag set by the app
 * with the device's active network state, which is read fresh on each call.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether requests are to be skipped: the app set offline mode, or the device has no network.
 */
public class ConnectivityChecker {
    private final Context context;
    /**
     * Volatile, so a setOffline call on one thread is seen by isOffline on another without
     * locking.
     */
    private volatile boolean offline;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    boolean isOffline() {
        if (offline) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the device is treated as online, so requests are still
        // attempted.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
