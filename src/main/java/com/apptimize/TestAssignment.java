/*
 * Holds a config id and maps it to and from JSON under the key configId.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test assignment of the published state: the config it belongs to.
 */
class TestAssignment {
    private final Long configId;

    TestAssignment(Long configId) {
        this.configId = configId;
    }

    static TestAssignment fromJson(JSONObject json) throws JSONException {
        // configId is required: a missing key throws JSONException instead of giving null.
        return new TestAssignment(json.getLong("configId"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("configId", configId);
        return json;
    }

    Long getConfigId() {
        return configId;
    }
}
