package com.apptimize;

import android.view.View;

// Listener notified of tracked and removed views.
public interface ViewEventListener {
    // Called when a view is tracked.
    void onViewChanged(ViewRef viewRef, View view);

    // Called when a view is removed.
    void onViewRemoved(ViewRef viewRef);
}
