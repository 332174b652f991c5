/*
 * Reads a key and a value from JSON on construction and writes the same two fields back after the
 * base record's own fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that sets one named view property to a value.
 */
class KeyedRecord extends JsonRecord {

    static final String KEY = "key";
    static final String VALUE = "value";

    private final String key;
    private final Object value;

    KeyedRecord(JSONObject json) throws JSONException {
        super(json);
        this.key = json.getString(KEY);
        // get throws when the field is absent but accepts any JSON type, including JSONObject.NULL
        // for an explicit null.
        this.value = json.get(VALUE);
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    @Override
    public void writeJson(JSONObject obj) throws JSONException {
        super.writeJson(obj);
        addFields(obj);
    }

    @Override
    public void addFields(JSONObject obj) {
        try {
            obj.put(KEY, key);
            obj.put(VALUE, value);
        } catch (JSONException e) {
            // addFields cannot declare JSONException, so a failed put, for example of a non-finite
            // number, surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
