/*
 * Base for JSON-backed records. Each instance takes a process-wide sequence number when it is
 * built, plus an optional record id read from its JSON. fromJson builds a property record when the
 * KeyedRecord key is present and an action record otherwise. toJson builds a new object through
 * writeJson, which writes the id only when one is set.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRecord {

    private Long recordId = null;

    public static boolean enabled;

    private long localSequence = 0;
    // Encoded string table, decoded at class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };
    /**
     * Shared counter for sequence numbers; it starts at 1 and is read and incremented under the
     * class lock.
     */
    private static Long nextSequence = 1L;

    /**
     * Five XOR keys cycle by character index modulo 5, and the decoded text is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected JsonRecord(JSONObject jsonObject) {
        // The class lock stops constructors on two threads from taking the same number; the first
        // record gets 1, the next gets 2.
        synchronized (JsonRecord.class) {
            localSequence = nextSequence++;
        }

        if (jsonObject != null) {
            try {
                // A missing or non-numeric id throws JSONException, which is caught so the id
                // stays null.
                recordId = jsonObject.getLong(strings[2]);
            } catch (JSONException ex) {
                // Leave the id unset
            }
        }

        FileLogger.logFieldWithStack(strings[1], this);
    }

    /** Builds the record a visual change block carries: a property record or an action record. */
    public static JsonRecord fromJson(JSONObject json) throws JSONException {
        return json.has(KeyedRecord.KEY) ? new PropertySpec(json) : new ActionEntry(json);
    }

    /**
     * Passing null clears the id, so writeJson then omits it.
     */
    public void setRecordId(Long aId) {
        recordId = aId;
        FileLogger.logFieldWithStack(strings[6], this);
    }

    public Long getRecordId() {
        return recordId;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

    public void writeJson(JSONObject obj) throws JSONException {
        if (recordId != null) {
            obj.put(strings[0], recordId.longValue());
        }
    }

    /**
     * Abstract hook for subclasses; writeJson in this base class does not call it.
     */
    public abstract void addFields(JSONObject obj);

    @Override
    public String toString() {
        // Shows the sequence number and the id, with fixed text in place of the id while it is
        // null.
        return strings[5] + localSequence + strings[3] + (recordId == null ? strings[4] : recordId);
    }
}
