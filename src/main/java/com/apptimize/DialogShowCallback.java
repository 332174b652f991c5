/*
 * Runs after a dialog's show call and passes the dialog's decor view to every view listener of the
 * owning hooks.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.Window;

// After a Dialog is shown, reports its window's decor view.
class DialogShowCallback implements MethodHookRegistry.Callback {
    final WindowEventHooks owner;

    DialogShowCallback(WindowEventHooks owner) {
        this.owner = owner;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        // The hooked object must be a Dialog or the cast throws; a dialog without a window reports
        // nothing.
        Window window = ((Dialog) thisObject).getWindow();
        if (window == null) {
            return;
        }
        ViewRef ref = new ViewRef(thisObject);
        for (ViewEventListener l : owner.listeners) {
            l.onViewChanged(ref, window.getDecorView());
        }
    }
}
