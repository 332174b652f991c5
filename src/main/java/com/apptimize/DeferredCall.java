/*
 * A single-method callback, invoked once the stop timer has run out.
 */
package com.apptimize;

/**
 * Owner of a stop timer: told when the timer runs out.
 */
interface DeferredCall {
    void onTimerExpired();
}
