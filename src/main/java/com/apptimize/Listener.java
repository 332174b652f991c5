/*
 * Per-activity lifecycle callbacks, each a no-op default, so implementers override only the events
 * they need.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told of the lifecycle events of every activity of the app.
 */
interface Listener {
    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityRestarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }

    /**
     * Receives only the activity, not the state bundle being saved.
     */
    default void onActivitySaveInstanceState(Activity activity) {
    }
}
