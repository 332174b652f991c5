/*
 * Copies the primary clip into the owner's clipRef on the current thread, preparing a Looper first
 * if the thread lacks one.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

/**
 * Reads the primary clip into the owner thread's clipRef. Runs on a thread of its own, which
 * is given a Looper because the clipboard service needs one.
 */
final class ClipCopyRunnable implements Runnable {
    final ClipCopyThread owner;

    ClipCopyRunnable(ClipCopyThread owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Looper.prepare throws if the thread already has a Looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) owner.context.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service, clipRef is left unchanged; a null primary clip is stored
            // as null.
            if (clipboard != null) {
                owner.clipRef.set(clipboard.getPrimaryClip());
            }
        } catch (SecurityException e) {
            // A denied read is only logged and leaves clipRef as it was.
            AppLog.verbose(ContextHelper.TAG, "Clipboard not readable");
        }
    }
}
