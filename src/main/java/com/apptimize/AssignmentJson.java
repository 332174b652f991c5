/*
 * Builds the JSON record of a dashboard-pushed test assignment together with the bucket, the
 * substitution variables and the device id it was applied to. Every field is written in the
 * constructor, and a JSONException from any put ends construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test assignment of a state pushed by the dashboard, with the user data it was applied to.
 */
class AssignmentJson extends JSONObject {

    AssignmentJson(ConfigStore store, Long configId, TestAssignment assignment, Assignment defaultConfig)
            throws JSONException {
        put("configId", configId);
        put("assignment", assignment.toJson());
        put("bucket", defaultConfig.getBucket());
        // Wraps the flat map from getVariables, so tags and remote config defaults are not
        // included.
        put("variables", new JSONObject(defaultConfig.getVariables()));
        put("deviceId", store.deviceId);
    }
}
