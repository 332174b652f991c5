/*
 * Each instance holds a random id chosen at construction, a last-update time and a lazily filled
 * map from user to a nested registry of its own.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Session registry: one id for this run of the process, and the last activity of each user
 * session.
 */
class SessionRegistry {
    /**
     * The id falls in 0 to Integer.MAX_VALUE - 1 and is drawn per instance, so each user's entry
     * gets its own id.
     */
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final Map<String, SessionRegistry> users = new HashMap<String, SessionRegistry>();
    /**
     * Zero until update is first called.
     */
    private long lastUpdate;

    int getSessionId() {
        return sessionId;
    }

    synchronized SessionRegistry find(String user) {
        SessionRegistry entry = users.get(user);
        // The first lookup for a user creates and stores an entry, and later calls return that
        // same entry.
        if (entry == null) {
            entry = new SessionRegistry();
            users.put(user, entry);
        }
        return entry;
    }

    SessionRegistry current() {
        return this;
    }

    synchronized void update() {
        lastUpdate = System.currentTimeMillis();
    }

    synchronized long getLastUpdate() {
        return lastUpdate;
    }
}
