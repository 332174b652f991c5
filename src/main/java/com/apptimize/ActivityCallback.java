/*
 * Callback type that receives the current activity when queued work runs for it.
 */
package com.apptimize;

import android.app.Activity;

// Work to run on the UI thread for the Activity in front.
abstract class ActivityCallback {
    public abstract void onActivity(Activity activity);
}
