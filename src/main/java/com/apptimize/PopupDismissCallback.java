/*
 * After a popup's dismiss call, wraps the popup in a ViewRef and reports it as removed to every
 * window event listener.
 */
package com.apptimize;

// After a PopupWindow is dismissed, reports that its view is gone.
class PopupDismissCallback implements MethodHookRegistry.Callback {
    final WindowEventHooks owner;

    PopupDismissCallback(WindowEventHooks owner) {
        this.owner = owner;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        // The ref wraps the popup itself, as the show callback's ref does.
        ViewRef ref = new ViewRef(thisObject);
        for (ViewEventListener l : owner.listeners) {
            l.onViewRemoved(ref);
        }
    }
}
