/*
 * Task that reads one string preference through the owner's preferences into the shared reference,
 * and stores defaultValue when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class StringReadTask extends BaseTask {
    final Storage owner;
    final Context appContext;
    final String key;
    final String defaultValue;
    final AtomicReference value;

    StringReadTask(final Storage owner, final AtomicReference value, final Context appContext, final String key, final String defaultValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed under StrictMode for this read only; the finally block restores
        // the thread's previous policy even if the read throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();

        try {
            this.value.set(this.owner.getPreferences(this.appContext).getString(this.key, this.defaultValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
