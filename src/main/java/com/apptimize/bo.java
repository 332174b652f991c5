package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's attribute store: one map of values per attribute group (e8).
 */
class bo {
    private final Map<e8, Map<String, Object>> groups = new EnumMap<e8, Map<String, Object>>(e8.class);

    bo() {
        for (e8 group : e8.values()) {
            groups.put(group, new HashMap<String, Object>());
        }
    }

    /**
     * Merges values into a group (a null value removes the key).
     *
     * @return true when the group changed
     */
    synchronized boolean a(e8 group, Map<String, Object> values) {
        if (values == null) {
            return false;
        }
        Map<String, Object> target = groups.get(group);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                changed |= target.containsKey(entry.getKey());
                target.remove(entry.getKey());
            } else {
                changed |= !DeepEquals.deepEquals(entry.getValue(), target.put(entry.getKey(), entry.getValue()));
            }
        }
        return changed;
    }

    synchronized Object a(e8 group, String key) {
        return groups.get(group).get(key);
    }

    synchronized void a(e8 group) {
        groups.get(group).clear();
    }

    /** All groups by name, as uploaded with the user data. */
    synchronized Map<String, Object> a() {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<e8, Map<String, Object>> entry : groups.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.put(entry.getKey().name(), new HashMap<String, Object>(entry.getValue()));
            }
        }
        return result;
    }

    /** The user attributes: all non-session groups merged. */
    synchronized Map<String, Object> g() {
        return a(KeyScope.USER);
    }

    /** The session attributes: all session groups merged. */
    synchronized Map<String, Object> f() {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<e8, Map<String, Object>> entry : groups.entrySet()) {
            if (entry.getKey().session) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> a(KeyScope scope) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<e8, Map<String, Object>> entry : groups.entrySet()) {
            if (scope.includes(entry.getKey())) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> b(e8 group) {
        return new HashMap<String, Object>(groups.get(group));
    }
}
