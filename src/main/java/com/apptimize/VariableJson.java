/*
 * Builds the object from the variable's name and expected winner, the given type and value, and
 * the store's app key. JSONObject.wrap turns collections, maps and arrays into JSON forms, and a
 * null value leaves its key out.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A declared dynamic variable as the dashboard lists it.
 */
class VariableJson extends JSONObject {

    VariableJson(ConfigStore store, ApptimizeVar var, String type, Object value) throws JSONException {
        put("name", VariableHelper.getName(var));
        put("type", type);
        put("defaultValue", JSONObject.wrap(value));
        put("expectedWinner", VariableHelper.getExpectedWinner(var));
        put("appKey", store.appKey);
    }
}
