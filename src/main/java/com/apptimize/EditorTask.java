/*
 * Applies a preferences edit: opens the owner's SharedPreferences, lets the action write into a
 * new editor, then commits.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class EditorTask extends BaseTask {
    final Storage owner;
    final Context appContext;
    final PrefsEditorAction action;

    EditorTask(final Storage owner, final Context appContext, final PrefsEditorAction action) {
        this.owner = owner;
        this.appContext = appContext;
        this.action = action;
    }

    @Override
    public void run() {
        // Disk writes are allowed only for this run, and the previous StrictMode policy is
        // restored even if the action throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            SharedPreferences preferences = this.owner.getPreferences(this.appContext);
            SharedPreferences.Editor editor = preferences.edit();
            this.action.writeTo(preferences, editor);
            // commit writes before returning, unlike apply.
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
