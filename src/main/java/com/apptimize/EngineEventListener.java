/*
 * Two engine callbacks: a used enrollment by test id, and a tracked event with type and
 * properties.
 */
package com.apptimize;

import java.util.Map;

/**
 * Engine event listener: a test's enrollment was used, or an event was tracked.
 */
interface EngineEventListener {
    void onEnrollmentUsed(long testId);

    void onEvent(String name, EventType type, Map<String, Object> properties);
}
