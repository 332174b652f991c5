/*
 * Static holder for one int flag; the class cannot be instantiated.
 */
package com.apptimize;

/**
 * Holder of a control-flow flag.
 */
final class ConfigFlags {
    static int flag;

    private ConfigFlags() {
    }
}
