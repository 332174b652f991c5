/*
 * Builds a converter between JSON objects and URIs. When reading JSON, it walks nested objects and
 * arrays and registers every string found under a url key with the given ResultResolver. When
 * writing, it wraps one URI as an object with a single url key. Reading returns only the first URI
 * found, but every URI reaches the resolver.
 */
package com.apptimize;

import java.net.URI;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converters that find the image URIs a property value refers to.
 */
class ConverterFactory {

    static final String URL = "url";

    static Converter<?, ?> create(final ResultResolver resolver) {
        return new Converter<JSONObject, URI>() {
            @Override
            public Class<JSONObject> getJsonType() {
                return JSONObject.class;
            }

            @Override
            public Class<URI> getValueType() {
                return URI.class;
            }

            @Override
            public JSONObject toJson(URI value) throws JSONException {
                JSONObject json = new JSONObject();
                json.put(URL, value.toString());
                return json;
            }

            /** Adds every URI under a {@code url} key of the value (state lists nest them) to the resolver. */
            @Override
            public URI fromJson(JSONObject json) throws JSONException {
                URI first = null;
                for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    Object value = json.get(key);
                    URI found = null;
                    // A url key counts only when its value is a string, and URI.create throws
                    // IllegalArgumentException on a malformed one, which ends the walk; a url
                    // holding an object or array is searched like any other key.
                    if (URL.equals(key) && value instanceof String) {
                        found = URI.create((String) value);
                        resolver.add(found);
                    } else if (value instanceof JSONObject) {
                        found = fromJson((JSONObject) value);
                    } else if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        for (int i = 0; i < array.length(); i++) {
                            if (array.get(i) instanceof JSONObject) {
                                URI item = fromJson(array.getJSONObject(i));
                                // Within an array the first element that yields a URI wins, but
                                // later elements are still walked so their URIs reach the
                                // resolver.
                                found = found == null ? item : found;
                            }
                        }
                    }
                    // Example: {"a": {"url": "x"}, "url": "y"} adds both x and y to the resolver;
                    // which one is returned depends on the JSONObject's key order.
                    first = first == null ? found : first;
                }
                return first;
            }
        };
    }
}
