/*
 * Two helpers for attribute maps. One narrows integral numbers in place; the other builds a view's
 * attribute set from its class name and an optional index.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for selector attribute maps.
 */
class MapUtils {

    /** Turns whole numbers into Integers where they fit, so that values read from JSON compare equal to view values. */
    static void normalize(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            // Integers are already in the target form, and Float or Double values are never
            // touched, so 3.0 stays a Double.
            if (value instanceof Long || value instanceof Short || value instanceof Byte) {
                long number = ((Number) value).longValue();
                // Example: Long 7 becomes Integer 7, while Long 3000000000 lies outside the int
                // range and stays a Long.
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    // setValue during entry-set iteration changes only values, not structure, so
                    // the loop is not disturbed.
                    entry.setValue((int) number);
                }
            }
        }
    }

    /** The attributes of a view of the given class at the given index (under {@code key}) in its parent. */
    static AttributeSet attributesFor(Class<?> cls, String key, Integer index) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(AttributeSetFactory.CLASS, cls.getName());
        // A null index leaves the key out entirely, so only the class name is recorded.
        if (index != null) {
            attributes.put(key, index);
        }
        return new AttributeSet(attributes);
    }
}
