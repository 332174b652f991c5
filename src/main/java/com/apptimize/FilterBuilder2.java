package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class FilterBuilder2 {

    private Map<String, FilterValue<?>> entries = new HashMap<>();

    public FilterBuilder2 addEntry(String key, FilterValue<?> value) {
        entries.put(key, value);
        return this;
    }

    public FilterSet build() {
        return new FilterSet(entries);
    }
}
