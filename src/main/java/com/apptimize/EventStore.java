/*
 * Contract for a store that opens, closes, looks up ids, lists events and exports JSON.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface EventStore {
    void open();
    void close();

    String lookup(String uniqueId);

    List<JSONObject> getEvents();

    int size();

    JSONObject toJson();
}
