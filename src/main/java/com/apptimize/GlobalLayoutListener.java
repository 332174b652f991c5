/*
 * Calls the tracker's flushSession after each global layout pass of the observed view tree.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityViewTracker owner;

    GlobalLayoutListener(ActivityViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.flushSession();
    }
}
