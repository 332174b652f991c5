/*
 * Holds a list of DebugFlags and converts it to and from a JSON array through DebugFlags.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The visual change blocks an action or a variable applies.
 */
final class FlagList {
    final List<DebugFlags> flags;

    FlagList(List<DebugFlags> flags) {
        // Stores the caller's list as given, so the caller still owns it.
        this.flags = flags;
    }

    static FlagList fromJson(JSONArray json) throws JSONException {
        return new FlagList(DebugFlags.parse(json));
    }

    JSONArray toJson() throws JSONException {
        return DebugFlags.toJson(flags);
    }
}
