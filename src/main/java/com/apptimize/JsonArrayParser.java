package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Convert a String to a JSONArray by parsing.
 */
final class JsonArrayParser implements s<JSONArray> {

    @Override
    public JSONArray a(String raw) throws JSONException {
        return new JSONArray(raw);
    }

}
