package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Session registry: one id for this run of the process, and the last activity of each user
 * session.
 */
class Session2 {
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final Map<String, Session2> users = new HashMap<String, Session2>();
    private long lastUpdate;

    int getSessionId() {
        return sessionId;
    }

    synchronized Session2 find(String user) {
        Session2 entry = users.get(user);
        if (entry == null) {
            entry = new Session2();
            users.put(user, entry);
        }
        return entry;
    }

    Session2 current() {
        return this;
    }

    synchronized void update() {
        lastUpdate = System.currentTimeMillis();
    }

    synchronized long getLastUpdate() {
        return lastUpdate;
    }
}
