/*
 * One change to shared preferences, written into the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's shared preferences, run by {@link Storage} with its lock held.
 */
interface PrefsEditorAction {
    void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
