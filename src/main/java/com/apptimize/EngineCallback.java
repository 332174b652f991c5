package com.apptimize;

import java.util.Map;

/**
 * Sends the engine's events to the dashboard.
 */
class EngineCallback implements vz {
    private final ConfigStore store;

    EngineCallback(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void a(long testId) {
        AppLog.verbose(ConfigStore.TAG, "Enrollment removed for test " + testId);
    }

    @Override
    public void a(String name, EventType type, Map<String, Object> properties) {
        store.sendEvent(name, type, properties);
    }
}
