/*
 * A single static int that other classes read; it starts at zero.
 */
package com.apptimize;

/** Opaque flag read by ViewHandlerRegistry's control flow. */
class FlowCounter {
    static int value;
}
