package com.apptimize;

import org.json.JSONObject;

class CountedEvent extends Event {
    private int pendingCount;

    protected CountedEvent(CountBuilder<?> builder) {
        super(builder);
        this.pendingCount = CountBuilder._access$2300(builder);
    }

    @Override
    protected void writeToJson(JSONObject json) {
        json.put("", this.pendingCount);
    }

    @Override
    protected void readFromJson(JSONObject json) {
    }

    public static CountBuilder<?> createDescriptor() {
        return new CountedEventBuilder(EventType.COUNTED);
    }
}
