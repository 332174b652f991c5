/*
 * Holds a single mutable static int with no other state or behavior.
 */
package com.apptimize;

// Opaque control-flow flag (ActivityLifecycleDispatcher).
class LifecycleFlags {
    static int flag;
}
