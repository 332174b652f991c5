/*
 * Keeps one mutable map per AttributeType in an EnumMap and merges, reads, clears or combines them
 * under the object's lock. The maps are filled for every group in the constructor, so groups.get
 * never returns null. The read methods that combine groups return new maps, so callers cannot
 * change the stored state through them. Groups are visited in the enum's declaration order, so
 * when two groups share a key, the later group's value wins in the combined maps.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's attribute store: one map of values per attribute group (AttributeType).
 */
class AttributeStore {
    private final Map<AttributeType, Map<String, Object>> groups = new EnumMap<AttributeType, Map<String, Object>>(AttributeType.class);

    AttributeStore() {
        for (AttributeType group : AttributeType.values()) {
            groups.put(group, new HashMap<String, Object>());
        }
    }

    /**
     * Merges values into a group (a null value removes the key).
     *
     * @return true when the group changed
     */
    synchronized boolean merge(AttributeType group, Map<String, Object> values) {
        // A null map leaves the store unchanged and reports no change.
        if (values == null) {
            return false;
        }
        Map<String, Object> target = groups.get(group);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                // Removing a key counts as a change only if the key was present.
                changed |= target.containsKey(entry.getKey());
                target.remove(entry.getKey());
            } else {
                // put returns the old value, and a deep comparison with the new value decides the
                // change: merging {k=1} over an existing k=1 gives false, and over k=2 gives true.
                changed |= !DeepEquals.deepEquals(entry.getValue(), target.put(entry.getKey(), entry.getValue()));
            }
        }
        return changed;
    }

    synchronized Object get(AttributeType group, String key) {
        // Returns the stored value object itself, not a copy.
        return groups.get(group).get(key);
    }

    synchronized void clear(AttributeType group) {
        groups.get(group).clear();
    }

    /** All groups by name, as uploaded with the user data. */
    synchronized Map<String, Object> getAll() {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : groups.entrySet()) {
            // Empty groups are left out. Each remaining group is copied under its enum constant
            // name as the key.
            if (!entry.getValue().isEmpty()) {
                result.put(entry.getKey().name(), new HashMap<String, Object>(entry.getValue()));
            }
        }
        return result;
    }

    /** The user attributes: all non-session groups merged. */
    synchronized Map<String, Object> getUserAttributes() {
        return getByScope(KeyScope.USER);
    }

    /** The session attributes: all session groups merged. */
    synchronized Map<String, Object> getSessionAttributes() {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : groups.entrySet()) {
            // Only the groups whose constant has session set to true (a and b) are merged; for a
            // shared key, b overrides a.
            if (entry.getKey().session) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> getByScope(KeyScope scope) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : groups.entrySet()) {
            if (scope.includes(entry.getKey())) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the store.
     */
    synchronized Map<String, Object> getGroup(AttributeType group) {
        return new HashMap<String, Object>(groups.get(group));
    }
}
