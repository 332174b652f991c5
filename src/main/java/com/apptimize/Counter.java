package com.apptimize;

/** Opaque counter written by generated control flow. */
class Counter {
    static int count;
}
