package com.apptimize;

import android.content.SharedPreferences;

class rx implements ro
{
    final pd this$0;

    rx(final pd owner)
    {
        this.this$0 = owner;
    }

    @Override
    public void a(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor)
    {
        editor.clear();
    }
}
