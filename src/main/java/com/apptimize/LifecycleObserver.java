/*
 * Single registration point through which listeners subscribe to foreground changes.
 */
package com.apptimize;

/**
 * Tracks whether the app is in the foreground and tells its listeners.
 */
interface LifecycleObserver {
    void addListener(LifecycleListener listener);
}
