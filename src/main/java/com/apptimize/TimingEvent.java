/*
 * Event that copies the start and end times from its builder at construction and writes them as
 * startTime and endTime in its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingEvent extends Event {
    private final long startTime;
    private final long endTime;

    protected TimingEvent(TimingBuilder<?> builder) {
        super(builder);
        startTime = TimingBuilder.startTime(builder);
        endTime = TimingBuilder.endTime(builder);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("startTime", startTime);
        json.put("endTime", endTime);
    }
}
