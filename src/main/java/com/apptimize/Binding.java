/*
 * Parses, holds and writes a visual block with its two condition lists. A missing "any" or "all"
 * array becomes an empty list, but a missing "block" object throws JSONException. Each condition
 * is parsed with the same ConfigProvider.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual block applied when any of its "any" conditions holds, or when all of its "all" conditions
 * hold. JSON: {"any": [Condition JSON], "all": [Condition JSON], "block": DebugFlags JSON}.
 */
class Binding {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final DebugFlags flags;

    Binding(List<Condition> anyConditions, List<Condition> allConditions, DebugFlags flags) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.flags = flags;
    }

    static Binding fromJson(JSONObject json, ConfigProvider provider) throws JSONException {
        return new Binding(parseConditions(json.optJSONArray("any"), provider),
                parseConditions(json.optJSONArray("all"), provider),
                DebugFlags.fromJson(json.getJSONObject("block")));
    }

    private static List<Condition> parseConditions(JSONArray array, ConfigProvider provider) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        // The null check sits in the loop condition, so a null array simply gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.parse(array.getJSONObject(i), provider));
        }
        return conditions;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Both arrays are always written, even when empty, so JSON parsed from an omitted key
        // comes back with that key present as an empty array.
        json.put("any", Condition.toJsonArray(anyConditions));
        json.put("all", Condition.toJsonArray(allConditions));
        json.put("block", flags.toJson());
        return json;
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    DebugFlags getFlags() {
        return flags;
    }
}
