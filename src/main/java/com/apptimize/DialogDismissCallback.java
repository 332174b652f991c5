package com.apptimize;

// After a Dialog is dismissed, reports that its view is gone.
class DialogDismissCallback implements MethodHookRegistry.Callback {
    final WindowEventHooks owner;

    DialogDismissCallback(WindowEventHooks owner) {
        this.owner = owner;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        ViewRef ref = new ViewRef(thisObject);
        for (ViewEventListener l : owner.listeners) {
            l.onViewRemoved(ref);
        }
    }
}
