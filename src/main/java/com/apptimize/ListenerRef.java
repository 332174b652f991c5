/*
 * A gate in front of a LifecycleListener. Each callback is forwarded only while the cache does not
 * report the SDK disabled. The check runs again on every call, so a later disable stops forwarding
 * at once.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards the foreground/background calls to a listener while the SDK is not disabled.
 */
class ListenerRef implements LifecycleListener {
    private final ApptimizeCache cache;
    private final LifecycleListener listener;

    ListenerRef(ApptimizeCache cache, LifecycleListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    private boolean isDisabled() {
        // A null cache counts as enabled, so every call is forwarded.
        return cache != null && cache.isDisabled();
    }

    @Override
    public void onStarted(Activity activity) {
        if (!isDisabled()) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onResumed(Activity activity) {
        if (!isDisabled()) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onPaused() {
        if (!isDisabled()) {
            listener.onPaused();
        }
    }
}
