/*
 * After a PopupWindow is shown, reports its content view to every window event listener under a
 * ViewRef of the popup.
 */
package com.apptimize;

import android.view.View;
import android.widget.PopupWindow;

// After a PopupWindow is shown, reports its content view.
class PopupShowCallback implements MethodHookRegistry.Callback {
    final WindowEventHooks owner;

    PopupShowCallback(WindowEventHooks owner) {
        this.owner = owner;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        // A popup with no content view is not reported.
        View view = ((PopupWindow) thisObject).getContentView();
        if (view == null) {
            return;
        }
        // Keyed by the popup rather than the content view, so the dismiss callback, which also
        // wraps the popup, refers to it the same way.
        ViewRef ref = new ViewRef(thisObject);
        for (ViewEventListener l : owner.listeners) {
            l.onViewChanged(ref, view);
        }
    }
}
