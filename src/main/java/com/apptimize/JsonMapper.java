/*
 * Converts org.json trees to plain HashMaps and ArrayLists and back, recursively. mapValue and
 * toJsonValue do the dispatching: toMap and toList call mapValue on every child, and fromMap and
 * fromList call toJsonValue on every child, so one call converts nesting of any depth. matches
 * runs both directions in turn, so the JSON and Java forms of the same data end up in one shape
 * before they are compared.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON values and plain Java maps and lists.
 */
final class JsonMapper {
    private JsonMapper() {
    }

    /** The Java form of a JSON value: objects become maps, arrays lists, JSON null null. */
    @SuppressWarnings("unchecked")
    static <T> T mapValue(Object value) {
        if (value instanceof JSONObject) {
            return (T) toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return (T) toList(value);
        }
        // JSONObject.NULL is a sentinel object distinct from Java null; mapping it to null lets
        // callers test for an explicit JSON null with == null.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through unchanged, keeping the boxed type org.json
        // produced.
        return (T) value;
    }

    static Map<Object, Object> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // opt yields JSONObject.NULL for an explicit null, which becomes a null map value, so
            // the key is kept with null rather than dropped.
            map.put(key, JsonMapper.<Object>mapValue(json.opt(key)));
        }
        return map;
    }

    /** The Java form of a JSON array (or of a collection of JSON values). */
    static List<Object> toList(Object array) {
        List<Object> list = new ArrayList<Object>();
        if (array instanceof JSONArray) {
            JSONArray json = (JSONArray) array;
            for (int i = 0; i < json.length(); i++) {
                list.add(JsonMapper.<Object>mapValue(json.opt(i)));
            }
        } else {
            // Any argument that is not a JSONArray is cast to Collection; any other type fails
            // with ClassCastException.
            for (Object item : (Collection<?>) array) {
                list.add(JsonMapper.<Object>mapValue(item));
            }
        }
        return list;
    }

    static JSONObject fromMap(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys of any type are turned into strings with String.valueOf, so keys 1 and "1" land
            // on the same JSON key and the entry iterated later wins.
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray fromList(List<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object item : list) {
            json.put(toJsonValue(item));
        }
        return json;
    }

    static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // An explicit JSON null stays null instead of taking optString's fallback; every other
            // value, nested objects included, becomes its string form.
            map.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return map;
    }

    /** Compares two values, either of which may be in JSON or in Java form, by their JSON values. */
    static boolean matches(Object a, Object b) throws JSONException {
        // Both sides are first forced into JSON form and then back into Java form, so a Set and a
        // JSONArray holding the same items in the same iteration order, or a Map and a JSONObject,
        // become the same List or Map before DeepEquals sees them.
        return DeepEquals.deepEquals(JsonMapper.<Object>mapValue(toJsonValue(a)), JsonMapper.<Object>mapValue(toJsonValue(b)));
    }

    private static Object toJsonValue(Object value) throws JSONException {
        // Java null becomes JSONObject.NULL because org.json's put with a null value removes the
        // key instead of storing it.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return fromMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return fromList((List<?>) value);
        }
        // Non-list collections such as sets are copied into a list first, in their iteration
        // order.
        if (value instanceof Collection) {
            return fromList(new ArrayList<Object>((Collection<?>) value));
        }
        // Everything else, including JSONObject and JSONArray values, is returned as is.
        return value;
    }
}
