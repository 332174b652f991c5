package com.apptimize;

import org.json.JSONArray;

/**
 * One entry of an ExperimentList: a JSON array of values.
 */
class Experiment2 {
    private final JSONArray values;

    private Experiment2(JSONArray values) {
        this.values = values;
    }

    static Experiment2 fromJson(JSONArray json) {
        return new Experiment2(json);
    }

    JSONArray toJson() {
        return values;
    }
}
