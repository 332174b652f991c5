/*
 * Event subtype that carries a pending count, taken from its builder when the event is
 * constructed, and writes that count into the JSON object that fillJson is given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountedEvent extends Event {
    private int pendingCount;

    protected CountedEvent(CountBuilder<?> builder) {
        super(builder);
        this.pendingCount = CountBuilder.pendingCount(builder);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("", this.pendingCount);
    }

    protected void readFromJson(JSONObject json) {
    }

    public static CountBuilder<?> createDescriptor() {
        return new IdBuilder(BuilderContext.COUNTED);
    }
}
