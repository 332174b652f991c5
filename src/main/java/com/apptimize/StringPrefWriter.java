/*
 * Editor action that puts one string under its key; committing the editor is left to the caller
 * that supplies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PrefsEditorAction
{
    final Storage storage;
    final String key;
    final String value;

    StringPrefWriter(Storage storage, String key, String value)
    {
        this.storage = storage;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        editor.putString(key, value);
    }
}
