package com.apptimize;

/**
 * Holder of an obfuscator flag.
 */
final class ConfigFlags {
    static int flag;

    private ConfigFlags() {
    }
}
