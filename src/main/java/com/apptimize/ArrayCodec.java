/*
 * Converts between a Java List and a JSONArray, handing each element to the shared CodecRegistry.
 * Element order is kept in both directions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Encodes a list of image resource values as a JSON array, each through the registry.
 */
class ArrayCodec implements JsonCodec<JSONArray> {

    private final CodecRegistry registry;

    ArrayCodec(CodecRegistry registry) {
        this.registry = registry;
    }

    @Override
    public JSONArray encode(Object value) throws JSONException {
        JSONArray array = new JSONArray();
        // The value must be a List; anything else throws ClassCastException here.
        for (Object item : (List<?>) value) {
            array.put(registry.encode(item));
        }
        return array;
    }

    @Override
    public Object decode(JSONArray json) throws JSONException {
        List<ImageResource> items = new ArrayList<ImageResource>();
        for (int i = 0; i < json.length(); i++) {
            // Every array element must be a JSON object; getJSONObject throws JSONException on any
            // other element, and then no list is returned.
            items.add(registry.decode(json.getJSONObject(i)));
        }
        return items;
    }
}
