/*
 * Records one boolean preference write: writeTo puts the stored value under its key on the
 * caller's editor, and the caller decides when to commit or apply it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PrefsEditorAction
{
    final Storage storage;
    final String key;
    final boolean value;

    BooleanPrefWriter(Storage storage, String key, boolean value)
    {
        this.storage = storage;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        editor.putBoolean(key, value);
    }
}
