/*
 * Holds named attribute values in an immutable map and supports matching and JSON conversion. The
 * JSON constructor maps each value through JsonMapper and normalizes the result with MapUtils
 * before freezing it. The map constructor only copies the top level of the given map. countMatches
 * compares against another set and falls back on a resolver for keys that set lacks.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of attribute values keyed by name.
 */
public class AttributeSet implements Serializable {

    private final Map<String, Object> attributes;

    public AttributeSet(JSONObject attributes) throws JSONException {
        Map<String, Object> tmp = new HashMap<String, Object>();

        // Null keys are skipped. Normalization runs on the mutable copy, before it is wrapped as
        // unmodifiable.
        for (Iterator<String> iter = attributes.keys(); iter.hasNext();) {
            String key = iter.next();
            if (key != null) {
                tmp.put(key, JsonMapper.<Object>mapValue(attributes.get(key)));
            }
        }

        MapUtils.normalize(tmp);
        this.attributes = Collections.unmodifiableMap(tmp);
    }

    /**
     * The HashMap copy constructor copies only the entries, so nested values stay shared with the
     * caller's map.
     */
    public AttributeSet(Map<String, ?> attributes) {
        // TODO, deeper copy?
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
    }

    public JSONObject toJson() {
        return new JSONObject(attributes);
    }

    /**
     * All or nothing: returns the count of this set's keys, or -1 at the first mismatch. Keys
     * found only in other are ignored. Example: this {a:1,b:2} against other {a:1}, with the
     * resolver giving 2 for b, returns 2; if it gives 3, the result is -1. An empty set returns 0.
     */
    public int countMatches(AttributeSet other, ValueResolver resolver) {
        int matches = 0;

        for (String key : attributes.keySet()) {
            Object left = attributes.get(key);
            Object right;
            if (other.attributes.containsKey(key))
                right = other.attributes.get(key);
            else
                right = resolver.resolve(key);

            if (DeepEquals.deepEquals(left, right))
                ++matches;
            else
                return -1;
        }

        return matches;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttributeSet))
            return false;

        AttributeSet other = (AttributeSet) o;
        return attributes.equals(other.attributes);
    }

    /**
     * getJSONObject throws JSONException for any element that is not an object, which aborts the
     * whole list.
     */
    public static List<AttributeSet> fromJsonArray(JSONArray attributes) throws JSONException {
        List<AttributeSet> resultAttrs = new ArrayList<AttributeSet>();
        for (int i = 0; i < attributes.length(); i++) {
            resultAttrs.add(new AttributeSet(attributes.getJSONObject(i)));
        }
        return resultAttrs;
    }

    public static JSONArray toJsonArray(List<AttributeSet> attributes) {
        JSONArray jsonArr = new JSONArray();
        for (AttributeSet attrs : attributes) {
            jsonArr.put(attrs.toJson());
        }
        return jsonArr;
    }

}
