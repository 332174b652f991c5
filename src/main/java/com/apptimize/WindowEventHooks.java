/*
 * Installs method hooks on PopupWindow and Dialog, in that order, from the constructor, passing
 * this instance to every callback. Each block runs only when MethodHookRegistry reports its
 * backend ready and always calls finishBackend afterwards. A missing method is reported with
 * HOOK_INSTALL_FAILED and logged rather than thrown, and listeners added later are kept in a plain
 * list.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

// Installs method hooks on PopupWindow and Dialog methods and keeps a
// list of view event listeners.
public class WindowEventHooks {
    static final String tag = WindowEventHooks.class.getSimpleName();
    private ConfigProvider reporter;
    /**
     * Listeners are kept in insertion order, and the same listener can be added more than once.
     */
    List<ViewEventListener> listeners = new ArrayList<ViewEventListener>();

    public WindowEventHooks(final UiThreadRunner runner, ConfigProvider reporter) {
        this.reporter = reporter;
        installPopupHooks();
        installDialogHooks();
    }

    public void addListener(ViewEventListener l) {
        listeners.add(l);
    }

    // Set up hooks for PopupWindows.
    private void installPopupHooks() {
        if (MethodHookRegistry.isBackendReady()) {
            try {
                // The show hook targets the overload taking WindowManager.LayoutParams; the
                // dismiss hook targets a no-argument method.
                MethodHookRegistry.addCallbackIfAbsent(PopupWindow.class.getDeclaredMethod(strings[4], new Class[] { WindowManager.LayoutParams.class }), new PopupShowCallback(this));

                MethodHookRegistry.addCallbackIfAbsent(PopupWindow.class.getDeclaredMethod(strings[3]), new PopupDismissCallback(this));
            } catch (NoSuchMethodException ex) {
                reporter.getErrorReporter().logError(ErrorCode.HOOK_INSTALL_FAILED, ex);
                AppLog.error(tag, strings[5], ex);
            } finally {
                MethodHookRegistry.finishBackend();
            }
        }
    }

    private void installDialogHooks() {
        if (MethodHookRegistry.isBackendReady()) {
            try {
                // Both Dialog hooks target no-argument declared methods.
                MethodHookRegistry.addCallbackIfAbsent(Dialog.class.getDeclaredMethod(strings[2]), new DialogShowCallback(this));

                MethodHookRegistry.addCallbackIfAbsent(Dialog.class.getDeclaredMethod(strings[1]), new DialogDismissCallback(this));
            } catch (NoSuchMethodException ex) {
                reporter.getErrorReporter().logError(ErrorCode.HOOK_INSTALL_FAILED, ex);
                AppLog.error(tag, strings[0], ex);
            } finally {
                MethodHookRegistry.finishBackend();
            }
        }
    }

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] encoded = { "", "", "", "", "", "" };
        int[] key = { 17, 19, 55, 120, 83 };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
