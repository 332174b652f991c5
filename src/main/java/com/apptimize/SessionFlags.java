/*
 * A single static boolean that stays false until some code sets it.
 */
package com.apptimize;

/**
 * Holder of an opaque control-flow flag of the session flush: read, never acted on.
 */
class SessionFlags {
    static boolean enabled;
}
