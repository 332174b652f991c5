/*
 * Flushes the owning tracker's session on every scroll change the view tree reports, with no
 * throttling of its own.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityViewTracker owner;

    ScrollListener(ActivityViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollChanged() {
        owner.flushSession();
    }
}
