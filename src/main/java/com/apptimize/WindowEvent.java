/*
 * An event that adds its window number to the event JSON and, when present, its source entry's
 * JSON; both values are read from the builder once, at construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class WindowEvent extends Event {
    private final long window;
    private final EventEntry source;

    protected WindowEvent(WindowBuilder<?> builder) {
        super(builder);
        window = WindowBuilder.window(builder);
        source = WindowBuilder.source(builder);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("window", window);
        if (source != null) {
            json.put("source", source.toJson());
        }
    }
}
