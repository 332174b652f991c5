/*
 * A single static boolean, false until some code sets it.
 */
package com.apptimize;

/** Opaque flag read by ViewHandlerRegistry's control flow. */
class FlowFlags {
    static boolean inverted;
}
