package com.apptimize;

// Opaque flag of the obfuscated control flow (ActivityLifecycleDispatcher).
class LifecycleFlags {
    static int flag;
}
