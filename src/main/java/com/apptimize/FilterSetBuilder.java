/*
 * Collects named filter values, then hands a copy of them to each FilterSet it builds.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class FilterSetBuilder {

    private Map<String, FilterValue<?>> entries = new HashMap<>();

    public FilterSetBuilder addEntry(String key, FilterValue<?> value) {
        // A repeated key replaces the earlier value.
        entries.put(key, value);
        return this;
    }

    public FilterSet build() {
        // FilterSet copies the map, so build can run many times and each result stays unchanged.
        return new FilterSet(entries);
    }
}
