/*
 * Four lifecycle states, with a pending step between started and stopped.
 */
package com.apptimize;

enum LifecycleState {
    INITIAL, STARTED, STOP_PENDING, STOPPED
}
