/*
 * An editor action that puts one long under the given key; committing or applying the editor is
 * left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPrefWriter implements PrefsEditorAction
{
    final Storage storage;
    final String key;
    final long value;

    LongPrefWriter(Storage storage, String key, long value)
    {
        this.storage = storage;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        editor.putLong(key, value);
    }
}
