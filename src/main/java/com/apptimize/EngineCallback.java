/*
 * Adapts the engine's event callbacks onto a ConfigStore: tracked events pass straight to
 * sendEvent, while a used enrollment is only written to the verbose log.
 */
package com.apptimize;

import java.util.Map;

/**
 * Sends the engine's events to the dashboard.
 */
class EngineCallback implements EngineEventListener {
    private final ConfigStore store;

    EngineCallback(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void onEnrollmentUsed(long testId) {
        AppLog.verbose(ConfigStore.TAG, "Enrollment removed for test " + testId);
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> properties) {
        store.sendEvent(name, type, properties);
    }
}
