/*
 * Listener interface, extending EventStore, for property set and removal by key and for batches of
 * recorded Event objects or received JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives property and event updates.
 */
public interface ServerUpdateListener extends EventStore {

    void onPropertySet(String key, String value);

    void onPropertyRemoved(String key);

    void onEventsRecorded(List<Event> events);

    void onEventsReceived(List<JSONObject> updatedData);

}
