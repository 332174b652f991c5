/*
 * Task that applies a fetched config through ConfigSyncManager.processResponse with all the
 * captured arguments, then runs the optional follow-up task on the same thread.
 */
package com.apptimize;

import java.util.Set;

/**
 * Applies the stored config once the listeners are done, then runs the caller's task.
 */
class ProcessAction extends BaseTask {
    final ConfigSyncManager owner;
    final ConfigBase config;
    final Snapshot snapshot;
    final StateSnapshot handle;
    final Set<Long> activeIds;
    final boolean snapshotState;
    final Assignment assignment;
    final BaseTask after;

    ProcessAction(ConfigSyncManager owner, ConfigBase config, Snapshot snapshot, StateSnapshot handle, Set<Long> activeIds,
                  boolean snapshotState, Assignment assignment, BaseTask after) {
        this.owner = owner;
        this.config = config;
        this.snapshot = snapshot;
        this.handle = handle;
        this.activeIds = activeIds;
        this.snapshotState = snapshotState;
        this.assignment = assignment;
        this.after = after;
    }

    @Override
    public void run() {
        owner.processResponse(config, snapshot, handle, activeIds, snapshotState, assignment);
        // The follow-up starts only after processResponse has returned, and it is run directly
        // rather than queued; a null follow-up just ends the task.
        if (after != null) {
            after.run();
        }
    }
}
