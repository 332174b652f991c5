/*
 * A JsonSource that hands back the JSONObject it was built with, unchanged.
 */
package com.apptimize;

import org.json.JSONObject;

/**
   * JsonSource wrapping a JSONObject
   */
class JsonWrapper extends JsonSource {
    private JsonWrapper(JSONObject json) {
        super();
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    private JSONObject json;
}
