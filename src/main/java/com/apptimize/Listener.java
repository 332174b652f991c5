package com.apptimize;

import android.app.Activity;

/**
 * Told of the lifecycle events of every activity of the app.
 */
interface Listener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityRestarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivitySaveInstanceState(Activity activity);
}
