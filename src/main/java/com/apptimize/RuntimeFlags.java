/*
 * One static int shared across the code, zero until assigned.
 */
package com.apptimize;

// Opaque control-flow flag (ActivityTracker).
class RuntimeFlags {
    static int flag;
}
