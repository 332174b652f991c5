/*
 * Holds the fields every queued record shares and writes them out as JSON. The constructor copies
 * each field from the builder through EventBuilder's package-level static accessors, so a subclass
 * constructor only has to pass its builder up. toJson writes the shared keys, then calls
 * writeHeader, and calls the subclass's fillJson last, so each later step can overwrite keys
 * written before it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued analytics record. Built by an {@link EventBuilder} builder, collected by {@link EventBuffer}
 * and kept in the {@link LocalStore} until it is uploaded.
 */
abstract class Event {
    static boolean DEBUG;
    static boolean d;
    static boolean earlyExit;

    /** Event kind by the first character of a stored event key. */
    static final Map<String, EventType> typesByKey = new HashMap<String, EventType>();

    static {
        // Filled once when the class loads. Every EventType constant has its own one-letter key,
        // so each type can be found by its key without collision.
        for (EventType type : EventType.values()) {
            typesByKey.put(type.getKey(), type);
        }
    }

    private final BuilderContext context;
    private final String name;
    private final long limit;
    private final long offset;
    private final long count;
    private final long timeout;
    private final long start;
    private final Map<String, Object> params;

    protected Event(EventBuilder<?, ?> builder) {
        context = EventBuilder.context(builder);
        name = EventBuilder.eventName(builder);
        limit = EventBuilder.limit(builder);
        offset = EventBuilder.offset(builder);
        count = EventBuilder.count(builder);
        timeout = EventBuilder.timeout(builder);
        start = EventBuilder.start(builder);
        // The builder's params map is stored as the same reference, so a change to that map after
        // build() also changes what toJson writes.
        params = EventBuilder.params(builder);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", context.name());
        json.put("start", start);
        json.put("count", count);
        json.put("limit", limit);
        json.put("offset", offset);
        json.put("timeout", timeout);
        // A null params map leaves the "params" key out entirely instead of writing an empty
        // object.
        if (params != null) {
            json.put("params", new JSONObject(params));
        }
        // A subclass key with the same name as a shared key replaces it, because writeHeader and
        // fillJson both run after the shared keys are written.
        writeHeader(json);
        fillJson(json);
        return json;
    }

    /**
     * If setEventName was never called the name is null, and JSONObject.put with a null value
     * removes the key, so the output then has no "name".
     */
    protected void writeHeader(JSONObject json) throws JSONException {
        json.put("name", name);
    }

    protected abstract void fillJson(JSONObject json) throws JSONException;
}
