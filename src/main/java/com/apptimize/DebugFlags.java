/*
 * Parses, serializes and compares visual change blocks, each a selector path with property
 * records. parse reads a JSON array into blocks, toJson writes them back, and collect flattens the
 * records of all blocks into one ordered list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change block: apply these property records to the views matched by this selector path.
 * JSON: {"path": [AttributeSet JSON...], "records": [JsonRecord JSON...]}.
 */
public class DebugFlags {
    public final List<AttributeSet> path;
    public final List<JsonRecord> records;

    DebugFlags(List<AttributeSet> path, List<JsonRecord> records) {
        this.path = path;
        this.records = records;
    }

    static DebugFlags fromJson(JSONObject json) throws JSONException {
        // Records are read before the path; a missing key or a non-object element throws
        // JSONException.
        List<JsonRecord> records = new ArrayList<JsonRecord>();
        JSONArray array = json.getJSONArray("records");
        for (int i = 0; i < array.length(); i++) {
            records.add(JsonRecord.fromJson(array.getJSONObject(i)));
        }
        return new DebugFlags(AttributeSet.fromJsonArray(json.getJSONArray("path")), records);
    }

    public static List<DebugFlags> parse(JSONArray array) throws JSONException {
        // One malformed block fails the whole list, and no partial list is returned.
        List<DebugFlags> blocks = new ArrayList<DebugFlags>();
        for (int i = 0; i < array.length(); i++) {
            blocks.add(fromJson(array.getJSONObject(i)));
        }
        return blocks;
    }

    public static List<DebugFlags> fromJson(JSONArray array) throws JSONException {
        // Gives the same result as parse.
        return parse(array);
    }

    public static JSONArray toJson(List<DebugFlags> blocks) throws JSONException {
        JSONArray array = new JSONArray();
        for (DebugFlags block : blocks) {
            array.put(block.toJson());
        }
        return array;
    }

    /** All records of the blocks, in order. */
    public static List<JsonRecord> collect(List<DebugFlags> blocks) {
        List<JsonRecord> records = new ArrayList<JsonRecord>();
        for (DebugFlags block : blocks) {
            records.addAll(block.records);
        }
        return records;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray recordArray = new JSONArray();
        for (JsonRecord record : records) {
            recordArray.put(record.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("path", AttributeSet.toJsonArray(path));
        json.put("records", recordArray);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        try {
            // Two blocks are equal when their serialized JSON text matches; if either fails to
            // serialize they count as unequal.
            return other instanceof DebugFlags && toJson().toString().equals(((DebugFlags) other).toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the two list sizes; for example, 2 path entries and 3 records give 2 * 31 + 3
        // = 65.
        return path.size() * 31 + records.size();
    }
}
