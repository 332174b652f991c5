/*
 * Contract for registering lifecycle listeners and for dispatching a view handler's event.
 */
package com.apptimize;

/**
 * Source of the app's activity lifecycle events and of the hooked view events.
 */
interface ActivityLifecycleSource {
    void addListener(Listener listener);

    void dispatchEvent(ActivityViewHandler handler);
}
