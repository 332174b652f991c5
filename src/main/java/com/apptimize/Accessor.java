/*
 * Answers name lookups across an ordered list of maps; the first map that contains a name supplies
 * its value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Name lookup over a list of value maps, the first map holding the name wins.
 */
class Accessor {
    private final List<Map<String, ?>> sources;

    Accessor(List<Map<String, ?>> sources) {
        // The list is copied, so later changes to the caller's list do not alter the lookup order.
        this.sources = new ArrayList<Map<String, ?>>(sources);
    }

    boolean has(String name) {
        for (Map<String, ?> source : sources) {
            // This uses containsKey rather than a null check, so a name mapped to null still
            // counts as present and hides the maps after it.
            if (source.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    Object get(String name) {
        for (Map<String, ?> source : sources) {
            if (source.containsKey(name)) {
                return source.get(name);
            }
        }
        return null;
    }

    /** All values, earlier sources winning. */
    Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        // Walks from the last source to the first so that earlier maps overwrite later ones. With
        // sources [{a=1}, {a=2, b=3}] the result is {a=1, b=3}.
        for (int i = sources.size() - 1; i >= 0; i--) {
            values.putAll(sources.get(i));
        }
        return values;
    }
}
