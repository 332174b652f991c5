/*
 * Background thread that runs a ClipCopyRunnable, given this thread's context and shared
 * AtomicReference, through Trace.execute with the ContextHelper tag and a label.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Thread that runs a ClipCopyRunnable through Trace.
final class ClipCopyThread extends Thread {
    final Context context;
    final AtomicReference clipRef;

    ClipCopyThread(Context context, AtomicReference clipRef) {
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        Trace.execute(ContextHelper.TAG, new ClipCopyRunnable(this), label);
    }

    private static final String label;

    // Decodes the label string.
    static {
        char[] chars = "".toCharArray();
        int[] key = { 104, 100, 19, 45, 78 };
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        label = new String(chars).intern();
    }
}
