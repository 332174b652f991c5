/*
 * Holds a private copy of the attribute map and returns it read-only.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The identity attributes fed into the user's assignment.
 */
class Identity {
    private final Map<String, Object> attributes;

    Identity(Map<String, Object> attributes) {
        // The copy keeps later changes by the caller out of this object.
        this.attributes = new HashMap<String, Object>(attributes);
    }

    Map getAttributes() {
        // Each call wraps the map again; callers can read it but not change it.
        return Collections.unmodifiableMap(attributes);
    }
}
