package com.apptimize;

/**
 * A component whose state is mirrored across the app's processes and compared by checksum.
 */
interface Lifecycle {

    /** Checksum of the current state. */
    long checksum();

    /** Reloads the state from storage. */
    void load();

    /** Persists the state. */
    void save();

    /** Pushes the current checksum to the other processes. */
    void commit();
}
