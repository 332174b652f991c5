/*
 * Pairs each kind with a one-letter key and a prefix. ALWAYS_INCLUDED alone has an empty prefix;
 * every other prefix is its key plus an underscore, e.g. FIRST_FEATURE has key b and prefix b_.
 */
package com.apptimize;

/**
 * The kind of a tracked event. The server's enabled features (RemoteConfig) select which kinds
 * are recorded; the key is the one-letter code that starts a stored event key.
 */
enum EventType {
    ALWAYS_INCLUDED("a", ""),
    FIRST_FEATURE("b", "b_"),
    SECOND_FEATURE("c", "c_"),
    THIRD_FEATURE("d", "d_"),
    FOURTH_FEATURE_PRIMARY("e", "e_"),
    FOURTH_FEATURE_SECONDARY("f", "f_"),
    FIFTH_FEATURE("g", "g_"),
    SIXTH_FEATURE("h", "h_"),
    SEVENTH_FEATURE_PRIMARY("i", "i_"),
    SEVENTH_FEATURE_SECONDARY("j", "j_"),
    SEVENTH_FEATURE_TERTIARY("k", "k_");

    /**
     * Keys must stay distinct, because Event.typesByKey keeps only the last type put for a key.
     */
    private final String key;
    private final String v3Prefix;

    EventType(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return v3Prefix;
    }
}
