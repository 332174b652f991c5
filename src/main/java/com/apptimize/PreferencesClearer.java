/*
 * Preferences edit that removes every key through the editor; the current values are not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PrefsEditorAction
{
    final Storage owner;

    PreferencesClearer(final Storage owner)
    {
        this.owner = owner;
    }

    @Override
    public void writeTo(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor)
    {
        editor.clear();
    }
}
