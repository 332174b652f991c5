/*
 * Immutable record of an id and two long values, which toJson writes under the keys id, start and
 * end.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a collected-events payload: an id with a start and an end value (-1 = unset).
 */
class EventEntry {
    private final long id;
    private final long startTime;
    private final long endTime;

    EventEntry(long id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    long getId() {
        return id;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    /**
     * Values go out unchanged, so an unset -1 appears as -1 rather than the key being left out.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("start", startTime);
        json.put("end", endTime);
        return json;
    }
}
