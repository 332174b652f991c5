/*
 * ExperimentList holds ExperimentListEntry items and converts them to and from a JSON array, one
 * element per entry, kept in order. Instances come only from empty or fromJson, because the
 * constructor is private.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExperimentList {

    // Entries
    private List<ExperimentListEntry> items;

    private ExperimentList(List<ExperimentListEntry> items) {
        this.items = items;
    }

    public static ExperimentList empty() {
        return new ExperimentList(new ArrayList<ExperimentListEntry>());
    }

    public static ExperimentList fromJson(JSONArray json) throws JSONException {
        List<ExperimentListEntry> experiments = new ArrayList<ExperimentListEntry>();
        // Every element must itself be a JSON array, or getJSONArray throws and the whole parse
        // fails.
        for (int i=0;i!=json.length();++i) {
            experiments.add(ExperimentListEntry.fromJson(json.getJSONArray(i)));
        }
        return new ExperimentList(experiments);
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (ExperimentListEntry item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    public List<ExperimentListEntry> getItems() {
        // Returns the live list, so callers can change the entries.
        return this.items;
    }
}
