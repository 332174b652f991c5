/*
 * Record view whose path is its key and whose expected value is its value, both read through
 * KeyedRecord.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property record as the view side reads it: the property's name and the value it must have.
 */
class PropertySpec extends KeyedRecord {

    PropertySpec(JSONObject json) throws JSONException {
        super(json);
    }

    String path() {
        return getKey();
    }

    Object expected() {
        return getValue();
    }
}
