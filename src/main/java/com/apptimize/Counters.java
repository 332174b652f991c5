package com.apptimize;

// Opaque flag of the obfuscated control flow (ApptimizeCore).
class Counters {
    static int value;
}
