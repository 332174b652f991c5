package com.apptimize;

import java.util.Map;

/**
 * Engine event listener: a test's enrollment was used, or an event was tracked.
 */
interface vz {
    void a(long testId);

    void a(String name, EventType type, Map<String, Object> properties);
}
