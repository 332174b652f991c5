package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Convert a String to a JSONArray by parsing.
 */
final class JsonArrayParser implements Resolver<JSONArray> {

    @Override
    public JSONArray resolve(String raw) throws JSONException {
        return new JSONArray(raw);
    }

}
