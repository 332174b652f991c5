/*
 * Holds a shared log tag constant; the private constructor prevents instances.
 */
package com.apptimize;

/**
 * Log tags shared by several classes.
 */
final class LogTags {
    static final String TAG = "Apptimize";

    private LogTags() {
    }
}
