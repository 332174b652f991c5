/*
 * An editor action that writes newKey as a string preference. writeTo never commits or applies the
 * editor itself; that is left to whoever owns the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores a new value under the key that {@link ContextHelper#getStoredCustomerUserId} reads.
 */
class KeyUpdate implements PrefsEditorAction
{
    final String newKey;

    KeyUpdate(String newKey)
    {
        this.newKey = newKey;
    }

    @Override
    public void writeTo(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        editor.putString(ContextHelper.literals[28], newKey);
    }
}
