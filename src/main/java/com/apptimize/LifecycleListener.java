/*
 * Two foreground callbacks that carry the activity, and one background callback without it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told when the app comes to the foreground or goes to the background.
 */
interface LifecycleListener {
    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused();
}
