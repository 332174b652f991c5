/*
 * Under the sync manager's lock, stores this response's state handle unless a newer version is
 * already stored, then always hands the response to processResponse. The follow-up task runs after
 * the lock is released.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a newly recorded state (unless a newer one is stored meanwhile), applies it, then runs the caller's task.
 */
class DispatchAction extends BaseTask {
    final ConfigSyncManager owner;
    final int version;
    final StateSnapshot handle;
    final ExperimentStateSource state;
    final Snapshot snapshot;
    final Set<Long> activeIds;
    final boolean applyDelta;
    final Assignment assignment;
    final BaseTask after;

    DispatchAction(ConfigSyncManager owner, int version, StateSnapshot handle, ExperimentStateSource state, Snapshot snapshot, Set<Long> activeIds,
                   boolean applyDelta, Assignment assignment, BaseTask after) {
        this.owner = owner;
        this.version = version;
        this.handle = handle;
        this.state = state;
        this.snapshot = snapshot;
        this.activeIds = activeIds;
        this.applyDelta = applyDelta;
        this.assignment = assignment;
        this.after = after;
    }

    @Override
    public void run() {
        synchronized (owner) {
            StateSnapshot current = owner.currentHandle();
            // Example: if version 5 is stored, this version 4 leaves it in place; equal versions
            // replace the stored handle.
            if (current == null || current.getConfig().getVersion() <= version) {
                owner.currentState.store(handle);
            }
            owner.processResponse(state, snapshot, handle, activeIds, applyDelta, assignment);
        }
        // Running the follow-up outside the lock keeps it from holding the manager while it works.
        if (after != null) {
            after.run();
        }
    }
}
