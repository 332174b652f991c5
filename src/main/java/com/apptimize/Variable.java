/*
 * Pairs a variable name with its FlagList and converts whole lists of variables to and from JSON
 * arrays of objects with name and flags keys.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named variable of a visual experiment variant, defined by the blocks it applies.
 */
class Variable {
    final String name;
    final FlagList definition;

    Variable(String name, FlagList definition) {
        this.name = name;
        this.definition = definition;
    }

    /**
     * Each item must carry both keys; one missing key throws JSONException and no partial list is
     * returned. An empty array gives an empty list.
     */
    static List<Variable> fromJson(JSONArray json) throws JSONException {
        List<Variable> variables = new ArrayList<Variable>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            variables.add(new Variable(item.getString("name"), FlagList.fromJson(item.getJSONArray("flags"))));
        }
        return variables;
    }

    /**
     * Writes the same keys that fromJson reads, so a list survives a round trip.
     */
    static JSONArray toJson(List<Variable> variables) throws JSONException {
        JSONArray array = new JSONArray();
        for (Variable variable : variables) {
            JSONObject item = new JSONObject();
            item.put("name", variable.name);
            item.put("flags", variable.definition.toJson());
            array.put(item);
        }
        return array;
    }
}
