/*
 * Wraps an entry's JSON audience as an unmodifiable map built by JsonMapper.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audience of a stored experiment entry, as its attribute map.
 */
class Audience {
    private final Map<Object, Object> attributes;

    private Audience(Map<Object, Object> attributes) {
        this.attributes = attributes;
    }

    static Audience fromJson(JSONObject json) throws JSONException {
        // The map is wrapped read-only, so no code with access to this Audience can change it
        // after parsing.
        return new Audience(Collections.unmodifiableMap(JsonMapper.toMap(json)));
    }
}
