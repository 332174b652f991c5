/*
 * Parses, writes and evaluates a named feature flag whose conditions are combined with a
 * three-valued AND, where null means a condition could not be decided.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature flag: on when all its conditions hold. A sticky flag that was on stays on.
 * JSON: {"name", "conditions": [Condition JSON], "sticky": boolean}.
 */
class FeatureFlag {
    private final String name;
    private final List<Condition> conditions;
    private final boolean sticky;

    FeatureFlag(String name, List<Condition> conditions, boolean sticky) {
        this.name = name;
        this.conditions = conditions;
        this.sticky = sticky;
    }

    static FeatureFlag fromJson(JSONObject json, ConfigProvider provider) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray("conditions");
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.parse(array.getJSONObject(i), provider));
        }
        // sticky defaults to false, and a missing conditions array gives a flag with no
        // conditions.
        return new FeatureFlag(json.getString("name"), conditions, json.optBoolean("sticky"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("conditions", Condition.toJsonArray(conditions));
        json.put("sticky", sticky);
        return json;
    }

    String getName() {
        return name;
    }

    /**
     * @param assignment the user, with the flags decided before this one
     * @param previous   the flags that were on at the last evaluation
     * @return true or false, or null when a condition could not be decided
     */
    Boolean evaluate(Assignment assignment, Map<String, Boolean> previous) {
        // A sticky flag that was on last time returns true without checking its conditions;
        // previous is read only when sticky is set.
        if (sticky && Boolean.TRUE.equals(previous.get(name))) {
            return true;
        }
        // A false condition wins at once, even after an undecided one; otherwise any undecided
        // condition makes the result null. For example, true then null gives null, null then false
        // gives false, and no conditions give true.
        Boolean result = true;
        for (Condition condition : conditions) {
            Boolean applies = condition.evaluate(assignment);
            if (applies == null) {
                result = null;
            } else if (!applies) {
                return false;
            }
        }
        return result;
    }

    boolean isEnabled(Boolean value) {
        // A null result counts as off.
        return Boolean.TRUE.equals(value);
    }
}
