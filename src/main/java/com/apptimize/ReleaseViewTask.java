/*
 * Task that removes a view ref from the tracker's views, then flushes the session.
 */
package com.apptimize;

// Forgets the popup or dialog view that was dismissed.
class ReleaseViewTask extends BaseTask {
    final ActivityViewTracker owner;
    final ViewRef viewRef;

    ReleaseViewTask(ActivityViewTracker owner, ViewRef viewRef) {
        this.owner = owner;
        this.viewRef = viewRef;
    }

    @Override
    public void run() {
        // Removed first, so the flush already sees the view gone from viewViews.
        owner.viewViews.remove(viewRef);
        owner.flushSession();
    }
}
