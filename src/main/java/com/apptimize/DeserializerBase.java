/*
 * Reads a JSON envelope that names a type, finds the converter registered under that type name and
 * delegates to it. fromJson takes the type name from one key, then reads the payload from a field
 * inside the sub-object stored under that type name. buildEnvelope writes the same nested shape:
 * the type under one key, and a sub-object keyed by the type name that holds the value. The type
 * map is copied and frozen at construction.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for deserializers that pick a converter by the type name stored
 * in the JSON object.
 */
public abstract class DeserializerBase<T> implements Converter<JSONObject, T> {
    private Map<String, Converter<?, ? extends T>> typeMap;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected DeserializerBase(Map<String, Converter<?, ? extends T>> typeMap) {
        // Rejecting an empty map also protects getValueType, which reads the first entry and would
        // otherwise throw NoSuchElementException.
        if (typeMap.size() == 0) {
            throw new IllegalArgumentException(STRINGS[4]);
        }

        this.typeMap = Collections.unmodifiableMap(new HashMap<String, Converter<?, ? extends T>>(typeMap));
    }

    @SuppressWarnings("unchecked")
    private <S> T deserializeValue(Converter<S, ? extends T> handler, Object value) throws JSONException, ReflectiveThrowable {
        // The payload's runtime class is checked against the handler's declared JSON type before
        // the unchecked cast. A mismatch therefore surfaces as a JSONException naming both the
        // type and the value.
        Class valueClass = handler.getJsonType();

        if (!valueClass.isInstance(value))
            throw new JSONException(STRINGS[5] + valueClass + STRINGS[6] + value);
        return handler.fromJson((S)valueClass.cast(value));
    }

    /**
     * Example: type "x" with value 5 gives an object holding "x" under the type key and, under
     * "x", a sub-object holding 5 under the value key.
     */
    protected JSONObject buildEnvelope(String type, Object value) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put(STRINGS[1], type);

        JSONObject typeInfo = new JSONObject();
        typeInfo.put(STRINGS[0], value);

        envelope.put(type, typeInfo);
        return envelope;
    }

    @Override
    public T fromJson(JSONObject value) throws JSONException, ReflectiveThrowable {
        // getString and getJSONObject throw JSONException when their key is absent. An
        // unregistered type name throws a JSONException whose message is that name.
        String type = value.getString(STRINGS[2]);
        Object actual = value.getJSONObject(type).get(STRINGS[3]);
        Converter<?, ? extends T> deserializer = typeMap.get(type);
        if (deserializer == null) throw new JSONException(type);
        return deserializeValue(deserializer, actual);
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends T> getValueType() {
        // With several converters, the value type comes from whichever entry HashMap iteration
        // yields first, and that order is not defined.
        return typeMap.entrySet().iterator().next().getValue().getValueType();
    }
}
