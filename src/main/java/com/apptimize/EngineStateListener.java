/*
 * Relays ConfigSyncManager callbacks to its Engine: state changes go to transferState without the
 * StateChange, fetched snapshots go to applyState with false, and flush requests trigger an
 * immediate upload.
 */
package com.apptimize;

/**
 * The engine's listener on ConfigSyncManager.
 */
class EngineStateListener implements StateListener {
    final Engine owner;

    EngineStateListener(Engine owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(ExperimentState oldState, ExperimentState newState, StateChange change) {
        owner.transferState(oldState, newState);
    }

    @Override
    public void onFetched(Snapshot result) {
        owner.applyState(false, result);
    }

    @Override
    public void onFlushPending() {
        owner.uploader.uploadNow();
    }
}
