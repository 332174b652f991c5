/*
 * A JSON-backed record that adds a type string and a long value to the fields its base record
 * reads and writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that reports a record id when the matched view sees an action of the given type.
 */
class ActionEntry extends JsonRecord {

    static final String TYPE = "type";
    static final String VALUE = "value";

    private final String type;
    private final Long value;

    ActionEntry(JSONObject json) throws JSONException {
        super(json);
        this.type = json.getString(TYPE);
        // getString and getLong throw JSONException when a key is missing, so construction fails
        // instead of leaving the fields null.
        this.value = json.getLong(VALUE);
    }

    String getType() {
        return type;
    }

    Long getValue() {
        return value;
    }

    @Override
    public void writeJson(JSONObject obj) throws JSONException {
        super.writeJson(obj);
        addFields(obj);
    }

    @Override
    public void addFields(JSONObject obj) {
        // JSONException is rethrown unchecked because addFields declares no checked exception.
        try {
            obj.put(TYPE, type);
            obj.put(VALUE, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
