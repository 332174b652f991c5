/*
 * A single process-wide static int, zero until something writes it.
 */
package com.apptimize;

/** Opaque counter written by ViewBinding's control flow. */
class Counter {
    static int count;
}
