package com.apptimize;

// Opaque flag of the obfuscated control flow (ActivityTracker).
class RuntimeFlags {
    static int flag;
}
