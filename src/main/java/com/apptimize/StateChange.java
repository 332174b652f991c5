/*
 * Tells a StateListener whether a state change came from applying or restoring.
 */
package com.apptimize;

/**
 * Why the evaluated state changed.
 */
enum StateChange {
    APPLIED,
    RESTORED
}
