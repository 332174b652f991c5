/*
 * Wraps the flag list of a visual experiment action and converts it to and from JSON under the
 * "flags" key, so parse and toJson round-trip.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a visual experiment config: the blocks it applies.
 */
class Action {
    final FlagList target;

    Action(FlagList target) {
        this.target = target;
    }

    static Action parse(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "flags" is missing or is not an array.
        return new Action(FlagList.fromJson(json.getJSONArray("flags")));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("flags", target.toJson());
        return json;
    }
}
