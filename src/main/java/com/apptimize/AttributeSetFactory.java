/*
 * Builds an AttributeSet from a kind, a class and an optional owner class and index.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the selector of a root of the tracked tree (an activity, a window or an object).
 */
class AttributeSetFactory {

    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String OWNER = "owner";
    static final String INDEX = "index";

    /**
     * The three-argument form leaves the index out of the set.
     */
    static AttributeSet create(String kind, Class<?> cls, Class<?> ownerCls) {
        return create(kind, cls, ownerCls, null);
    }

    static AttributeSet create(String kind, Class<?> cls, Class<?> ownerCls, Integer index) {
        // Classes are stored as their getName strings. The owner and index keys are present only
        // when those arguments are non-null.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(KIND, kind);
        attributes.put(CLASS, cls.getName());
        if (ownerCls != null) {
            attributes.put(OWNER, ownerCls.getName());
        }
        if (index != null) {
            attributes.put(INDEX, index);
        }
        return new AttributeSet(attributes);
    }
}
