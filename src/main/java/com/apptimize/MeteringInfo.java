/*
 * Holds a JSONObject as received. fromJson maps null to null. toJson returns a deep copy made by
 * printing and reparsing, so callers cannot change the stored object through it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metering information of a variable value (which metrics its use counts toward), kept as sent.
 */
class MeteringInfo {
    final JSONObject values;

    MeteringInfo(JSONObject values) {
        this.values = values;
    }

    static MeteringInfo fromJson(JSONObject values) {
        return values == null ? null : new MeteringInfo(values);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject(values.toString());
    }
}
