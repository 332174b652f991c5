package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metering information of a variable value (which metrics its use counts toward), kept as sent.
 */
class dw {
    final JSONObject values;

    dw(JSONObject values) {
        this.values = values;
    }

    static dw fromJson(JSONObject values) {
        return values == null ? null : new dw(values);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject(values.toString());
    }
}
