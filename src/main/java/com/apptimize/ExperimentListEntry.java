/*
 * Wraps a JSONArray as is: toJson returns the same instance fromJson was given, so a change
 * through either reference shows in both.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * One entry of an ExperimentList: a JSON array of values.
 */
class ExperimentListEntry {
    private final JSONArray values;

    private ExperimentListEntry(JSONArray values) {
        this.values = values;
    }

    static ExperimentListEntry fromJson(JSONArray json) {
        return new ExperimentListEntry(json);
    }

    JSONArray toJson() {
        return values;
    }
}
