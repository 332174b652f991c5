/*
 * Accumulates named metric values for a session in a map guarded by the instance lock and
 * round-trips them, with the send flag, through JSON. send() only ever sets the flag, and clear()
 * empties the values but keeps the flag.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metric values recorded for one experiment session, and whether they are to be sent
 * (set when the session ends with a real participation).
 * JSON: {"values": {name: double}, "send": boolean}.
 */
public class ClientInfo {
    private final Map<String, Double> values;
    private boolean send;

    private ClientInfo(Map<String, Double> values, boolean send) {
        this.values = values;
        this.send = send;
    }

    static ClientInfo create() {
        return new ClientInfo(new HashMap<String, Double>(), false);
    }

    static ClientInfo fromJson(JSONObject json) throws JSONException {
        Map<String, Double> values = new HashMap<String, Double>();
        // Throws JSONException when "values" is absent; a missing "send" reads as false.
        JSONObject valuesJson = json.getJSONObject("values");
        for (Iterator<String> keys = valuesJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A non-numeric value makes getDouble throw, which fails the whole parse.
            values.put(key, valuesJson.getDouble(key));
        }
        return new ClientInfo(values, json.optBoolean("send"));
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Built from the live map while holding the lock.
        json.put("values", new JSONObject(values));
        json.put("send", send);
        return json;
    }

    synchronized void clear() {
        values.clear();
    }

    synchronized void send() {
        send = true;
    }

    synchronized void updateDouble(String name, double value) {
        // Replaces any earlier value for the name.
        values.put(name, value);
    }

    synchronized void addDouble(String name, double value) {
        Double previous = values.get(name);
        // Sums onto the existing value; for example, 2.5 then 1.0 gives 3.5. An absent name starts
        // at the given value.
        values.put(name, previous == null ? value : previous + value);
    }
}
