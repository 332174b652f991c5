/*
 * Uses PopupDismissCallback's handling unchanged for dialogs and adds no code of its own.
 */
package com.apptimize;

// After a Dialog is dismissed, reports that its view is gone.
class DialogDismissCallback extends PopupDismissCallback {
    DialogDismissCallback(WindowEventHooks owner) {
        super(owner);
    }
}
