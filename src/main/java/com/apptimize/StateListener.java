/*
 * Callbacks for three events: a state change with its old state, new state and kind, a finished
 * fetch, and a flush.
 */
package com.apptimize;

/**
 * Told by ConfigSyncManager when the evaluated state changes, when a fetch is done and when pending work is flushed.
 */
interface StateListener {
    void onStateChanged(ExperimentState oldState, ExperimentState newState, StateChange change);

    void onFetched(Snapshot snapshot);

    void onFlushPending();
}
