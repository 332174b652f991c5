package com.apptimize;

/** Opaque flag read by generated control flow. */
class FlowCounter {
    static int value;
}
