/*
 * Holds a variant's id and allocation, and writes them with a type name before the subclass adds
 * its own fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of a visual experiment config: its id and allocation.
 */
abstract class BaseEvent {
    static int flag;

    private final long id;
    private final double allocation;

    BaseEvent(long id, double allocation) {
        this.id = id;
        this.allocation = allocation;
    }

    static BaseEvent fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        // Always builds an EventBatch, whatever the JSON holds. A missing allocation becomes 0,
        // while a missing id or variables array throws JSONException.
        return new EventBatch(json.getLong("id"), json.optDouble("allocation", 0), Variable.fromJson(json.getJSONArray("variables")));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("allocation", allocation);
        json.put("type", getTypeName());
        // The subclass writes after the common keys, so any key it reuses replaces id, allocation
        // or type.
        writeJson(json);
        return json;
    }

    long getId() {
        return id;
    }

    double getAllocation() {
        return allocation;
    }

    protected abstract void writeJson(JSONObject object) throws JSONException;

    protected abstract String getTypeName();
}
