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
    private final Map<Long, SessionInfo2> sessions;
    private final List<SessionInfo2> scheduled;
    private final long version;

    Snapshot() {
        this(new HashMap<Long, SessionInfo2>(), new ArrayList<SessionInfo2>(), -1L);
    }

    Snapshot(Map<Long, SessionInfo2> sessions, List<SessionInfo2> scheduled, long version) {
        this.sessions = sessions;
        this.scheduled = scheduled;
        this.version = version;
    }

    Map<Long, SessionInfo2> getSessions() {
        return sessions;
    }

    List<SessionInfo2> getScheduled() {
        return scheduled;
    }

    long getVersion() {
        return version;
    }

    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject sessionsJson = new JSONObject();
        for (Map.Entry<Long, SessionInfo2> entry : sessions.entrySet()) {
            sessionsJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray scheduledJson = new JSONArray();
        for (SessionInfo2 info : scheduled) {
            scheduledJson.put(info.toJson());
        }
        json.put("version", version);
        json.put("sessions", sessionsJson);
        json.put("scheduled", scheduledJson);
        return json;
    }

    static Snapshot deserialize(JSONObject json, ConfigProvider context) throws JSONException {
        Map<Long, SessionInfo2> sessions = new HashMap<Long, SessionInfo2>();
        JSONObject sessionsJson = json.getJSONObject("sessions");
        Iterator<String> keys = sessionsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sessions.put(Long.valueOf(key), SessionInfo2.fromJson(sessionsJson.getJSONObject(key), context));
        }
        List<SessionInfo2> scheduled = new ArrayList<SessionInfo2>();
        JSONArray scheduledJson = json.getJSONArray("scheduled");
        for (int i = 0; i < scheduledJson.length(); i++) {
            scheduled.add(SessionInfo2.fromJson(scheduledJson.getJSONObject(i), context));
        }
        return new Snapshot(sessions, scheduled, json.getLong("version"));
    }
}
