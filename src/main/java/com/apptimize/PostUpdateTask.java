/*
 * Task whose only step is the tracker's refreshAll call.
 */
package com.apptimize;

class PostUpdateTask extends BaseTask {
    final ActivityViewTracker owner;

    PostUpdateTask(ActivityViewTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshAll();
    }
}
