/*
 * Immutable lookup of filter values by name, filled from a builder's map at construction.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable set of named filter values built by {@link FilterSetBuilder}.
 */
public class FilterSet {
    private final Map<String, FilterValue<?>> entries;

    FilterSet(Map<String, FilterValue<?>> entries) {
        // Copies the map first, so later changes to the builder's map never reach this set.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
    }

    FilterValue<?> get(String key) {
        return entries.get(key);
    }
}
