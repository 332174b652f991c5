/*
 * A single process-wide static int, zero until first written.
 */
package com.apptimize;

// Opaque flag of ApptimizeCore's control flow.
class Counters {
    static int value;
}
