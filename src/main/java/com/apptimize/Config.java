/*
 * Process-wide static switches read by the rest of the library. Because they are not final, a
 * change affects every later read but not reads already made.
 */
package com.apptimize;

/**
 * Build and runtime settings of the library.
 */
final class Config {
    /** Debug build: log everything, under the callers' own tags. */
    static boolean DEBUG = false;
    /** Check that thread-confined objects are used on their own thread. */
    static boolean threadChecks = false;
    /** Record the setter calls observed on tracked views. */
    static boolean recordSetterCalls = false;
    /** Log message bodies and quiet reflection failures too. */
    static boolean verbose = false;
    /** Write the file log. */
    static boolean fileLogging = false;
    /** Keep the cache in the storage directory. */
    static boolean useStorageDirectory = false;
    /** Format of the config URL; null selects the built-in one. */
    static String urlFormat = null;

    // Control-flow values: read, never acted on.
    static int mode;
    static int flowFlag;

    /**
     * Private constructor: the class holds only statics.
     */
    private Config() {
    }
}
