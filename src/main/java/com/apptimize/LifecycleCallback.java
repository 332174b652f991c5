package com.apptimize;

import android.app.Activity;

/**
 * Ties the dashboard link to the app's foreground state. ConfigStore reads its "active" flag as
 * "the app is in the background": true drops the link, false (re)opens it.
 */
class LifecycleCallback implements LifecycleListener {
    private final ConfigStore store;

    LifecycleCallback(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void onStarted(Activity activity) {
        store.setActive(false);
    }

    @Override
    public void onResumed(Activity activity) {
        store.setActive(false);
    }

    @Override
    public void onPaused() {
        store.setActive(true);
    }
}
