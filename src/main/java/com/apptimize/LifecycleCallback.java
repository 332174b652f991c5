/*
 * Turns foreground and background signals into the store's background flag: starting or resuming
 * any activity clears it, and pausing sets it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Ties the dashboard link to the app's foreground state: in the background ConfigStore drops the link,
 * in the foreground it (re)opens it.
 */
class LifecycleCallback implements LifecycleListener {
    private final ConfigStore store;

    LifecycleCallback(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void onStarted(Activity activity) {
        store.setInBackground(false);
    }

    @Override
    public void onResumed(Activity activity) {
        // Resume clears the flag too, which covers a pause followed by a resume without a new
        // start.
        store.setInBackground(false);
    }

    @Override
    public void onPaused() {
        store.setInBackground(true);
    }
}
