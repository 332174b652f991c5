/*
 * A variable value that also records which winner set it. It is written to JSON as the base
 * variable fields plus a winner id, under the winner kind.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable value set by a selected winner. JSON: a variable with "kind": "winner" and "winnerId".
 */
public class WinnerValue extends VariableValue {
    static final String KIND_WINNER = "winner";
    static final String WINNER_ID = "winnerId";

    private final String winnerId;

    WinnerValue(String key, String type, Object value, boolean isDefault, ValueMetaType metaType, MeteringInfo metering, String winnerId) {
        super(key, type, value, isDefault, metaType, metering);
        this.winnerId = winnerId;
    }

    public String getWinnerId() {
        return winnerId;
    }

    @Override
    protected String kind() {
        return KIND_WINNER;
    }

    @Override
    protected void writeJson(JSONObject jsonObject) throws JSONException {
        super.writeJson(jsonObject);
        // Written after the base fields; with org.json, a null winner id removes the key instead
        // of storing a null.
        jsonObject.put(WINNER_ID, winnerId);
    }
}
