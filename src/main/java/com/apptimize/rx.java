package com.apptimize;

import android.content.SharedPreferences;

class rx implements PrefsEditorAction
{
    final Storage this$0;

    rx(final Storage owner)
    {
        this.this$0 = owner;
    }

    @Override
    public void writeTo(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor)
    {
        editor.clear();
    }
}
