package com.apptimize;

/**
 * Records state-changing calls of a component so the same calls can be applied to its instance
 * in the main process.
 */
interface EventLogger {

    /** Records a call of the method bound to alias; checksum is the caller's state after the call. */
    void invoke(String alias, long checksum, Object... args);

    /** Pushes the caller's checksum so the other processes can check theirs against it. */
    void flush(long checksum);
}
