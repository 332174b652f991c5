package com.apptimize;

/** Opaque flag read by generated control flow. */
class FlowFlags {
    static boolean inverted;
}
