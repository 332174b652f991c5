/*
 * Holds an unmodifiable copy of a name-to-boolean map; with no arguments, the map is empty.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The feature flags that are on.
 */
class FlagState {
    private final Map<String, Boolean> values;

    FlagState() {
        this(new HashMap<String, Boolean>());
    }

    FlagState(Map<String, Boolean> values) {
        // Copies before wrapping, so changes to the caller's map never show here.
        this.values = Collections.unmodifiableMap(new HashMap<String, Boolean>(values));
    }

    Map<String, Boolean> getValues() {
        return values;
    }
}
