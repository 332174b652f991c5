/*
 * Holds a map of metrics records by long id, a list of scheduled records and a version. It
 * converts them to and from one JSON object with "version", "sessions" and "scheduled" keys.
 * "sessions" is an object keyed by the ids as decimal strings, and "scheduled" is an array.
 * deserialize rebuilds each record through ExperimentMetrics.fromJson with the given provider.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A versioned set of per-experiment metrics records: the current ones by live id, and those scheduled to be sent last.
 */
class Snapshot {
    private final Map<Long, ExperimentMetrics> sessions;
    private final List<ExperimentMetrics> scheduled;
    private final long version;

    Snapshot() {
        // An empty snapshot with version -1.
        this(new HashMap<Long, ExperimentMetrics>(), new ArrayList<ExperimentMetrics>(), -1L);
    }

    /**
     * The map and list are stored as passed, and the getters return them as held, so changes made
     * through either are visible in this snapshot.
     */
    Snapshot(Map<Long, ExperimentMetrics> sessions, List<ExperimentMetrics> scheduled, long version) {
        this.sessions = sessions;
        this.scheduled = scheduled;
        this.version = version;
    }

    Map<Long, ExperimentMetrics> getSessions() {
        return sessions;
    }

    List<ExperimentMetrics> getScheduled() {
        return scheduled;
    }

    long getVersion() {
        return version;
    }

    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject sessionsJson = new JSONObject();
        for (Map.Entry<Long, ExperimentMetrics> entry : sessions.entrySet()) {
            // JSON keys are strings, so id 42 becomes key "42"; the order of sessions is not kept,
            // because the map is a HashMap.
            sessionsJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray scheduledJson = new JSONArray();
        for (ExperimentMetrics info : scheduled) {
            scheduledJson.put(info.toJson());
        }
        json.put("version", version);
        json.put("sessions", sessionsJson);
        json.put("scheduled", scheduledJson);
        return json;
    }

    static Snapshot deserialize(JSONObject json, ConfigProvider context) throws JSONException {
        Map<Long, ExperimentMetrics> sessions = new HashMap<Long, ExperimentMetrics>();
        // All three keys are required; a missing one makes getJSONObject, getJSONArray or getLong
        // throw JSONException.
        JSONObject sessionsJson = json.getJSONObject("sessions");
        Iterator<String> keys = sessionsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Long.valueOf reverses the key conversion; a non-numeric key throws
            // NumberFormatException, not JSONException.
            sessions.put(Long.valueOf(key), ExperimentMetrics.fromJson(sessionsJson.getJSONObject(key), context));
        }
        List<ExperimentMetrics> scheduled = new ArrayList<ExperimentMetrics>();
        JSONArray scheduledJson = json.getJSONArray("scheduled");
        for (int i = 0; i < scheduledJson.length(); i++) {
            // Scheduled records keep the order of the JSON array.
            scheduled.add(ExperimentMetrics.fromJson(scheduledJson.getJSONObject(i), context));
        }
        return new Snapshot(sessions, scheduled, json.getLong("version"));
    }
}
