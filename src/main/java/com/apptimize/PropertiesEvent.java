/*
 * Event carrying a group name and a property map, written to JSON under the group and properties
 * keys.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PropertiesEvent extends Event {
    private final String name;
    private final Map<String, Object> properties;

    public static PropertiesBuilder<?> createBuilder() {
        return new NamedBuilder(BuilderContext.PROPERTIES);
    }

    protected PropertiesEvent(PropertiesBuilder<?> builder) {
        super(builder);
        name = PropertiesBuilder.name(builder);
        // Copied into a fresh map and wrapped read-only, so later changes to the builder's map
        // never reach this event.
        properties = Collections.unmodifiableMap(new HashMap<>(PropertiesBuilder.properties(builder)));
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("group", name);
        json.put("properties", new JSONObject(properties));
    }
}
