package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExperimentList {

    // Entries
    private List<Experiment2> items;

    private ExperimentList(List<Experiment2> items) {
        this.items = items;
    }

    public static ExperimentList empty() {
        return new ExperimentList(new ArrayList<Experiment2>());
    }

    public static ExperimentList fromJson(JSONArray json) throws JSONException {
        List<Experiment2> experiments = new ArrayList<Experiment2>();
        for (int i=0;i!=json.length();++i) {
            JSONArray array = json.getJSONArray(i);
            Experiment2 experiment = Experiment2.fromJson(array);
            experiments.add(experiment);
        }
        return new ExperimentList(experiments);
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Experiment2 item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    public List<Experiment2> getItems() {
        return this.items;
    }
}
