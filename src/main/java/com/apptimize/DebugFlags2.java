package com.apptimize;

/**
 * Holder of an obfuscator control-flow flag: read, never acted on.
 */
class DebugFlags2 {
    static boolean enabled;
}
