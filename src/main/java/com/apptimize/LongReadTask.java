/*
 * Reads one long preference through the owner's SharedPreferences and publishes it into a shared
 * AtomicReference. The thread that scheduled the task picks the result up from there once the task
 * has run.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongReadTask extends BaseTask {
    final Storage owner;
    final Context appContext;
    final String key;
    final long defaultValue;
    final AtomicReference value;

    LongReadTask(final Storage owner, final AtomicReference value, final Context appContext, final String key, final long defaultValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed on this thread only for the read, since loading preferences may
        // touch disk; the finally block restores the previous policy even if the read throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();

        try {
            // Gives defaultValue when the key is absent; getLong throws ClassCastException if the
            // stored value is not a long.
            this.value.set(this.owner.getPreferences(this.appContext).getLong(this.key, this.defaultValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
