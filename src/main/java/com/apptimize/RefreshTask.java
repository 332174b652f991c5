/*
 * Task with two paths chosen by attach. One queues the current enrolled tests into the tracker's
 * candidates. The other requests their bitmaps and continues in a StyleUpdateTask.
 */
package com.apptimize;

import java.util.List;

// Loads the visual changes of the engine's current state. With attach,
// their images are loaded first and the changes are applied to the views
// already bound; otherwise they are only set as the changes to match.
class RefreshTask extends BaseTask {
    final ActivityViewTracker owner;
    final boolean attach;

    RefreshTask(ActivityViewTracker owner, boolean attach) {
        this.owner = owner;
        this.attach = attach;
    }

    @Override
    public void run() {
        List<DebugFlags> styles = owner.engine.getEnrolledTests();
        if (!attach) {
            owner.candidates.addEntries(styles);
            return;
        }
        // firstScore is read now, before any image loads, and handed to the follow-up task.
        owner.imageLoader.requestBitmaps(styles, new StyleUpdateTask(owner, owner.candidates.firstScore(), styles));
    }
}
