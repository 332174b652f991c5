/*
 * Base type that parses a change from JSON by its kind string and writes it back. Subclasses write
 * their fields in writeJson; toJson, equals and hashCode all go through that JSON form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of everything a variant changes: variable values (VariableValue and its subclasses) and visual
 * blocks (BlockEvent). JSON: {"kind": "variable" | "codeBlock" | "winner" | "block", ...}.
 */
public abstract class Flags {
    // Control-flow values: read, never acted on.
    static int b;
    static int value;

    static final String KIND = "kind";

    /** Quotes a variable name for log messages. */
    static String describe(String name) {
        // For example, describe("x") gives 'x'.
        return "'" + name + "'";
    }

    /** Builds the variable name of a code block from its kind, an optional qualifier and a name. */
    static String create(String kind, Object qualifier, String name) {
        // For example, create("codeBlock", 2, "x") gives "codeBlock2x"; a null qualifier adds
        // nothing.
        return kind + (qualifier == null ? "" : qualifier.toString()) + name;
    }

    public static Flags fromJson(JSONObject json, ConfigProvider provider) throws JSONException {
        // getString throws JSONException when the kind key is missing.
        String kind = json.getString(KIND);
        if (BlockEvent.KIND_BLOCK.equals(kind)) {
            return BlockEvent.parse(json);
        }
        // Every kind other than block goes to VariableValue.parse, which is also given the kind.
        return VariableValue.parse(json, kind);
    }

    protected abstract void writeJson(JSONObject json) throws JSONException;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            writeJson(json);
        } catch (JSONException e) {
            // toJson throws no checked exception, so a write failure surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Two objects are equal only if they share a class and their JSON texts match.
        return other != null && other.getClass() == getClass()
                && toJson().toString().equals(((Flags) other).toJson().toString());
    }

    @Override
    public int hashCode() {
        // Built from the same JSON text as equals, so equal objects get equal hashes.
        return toJson().toString().hashCode();
    }
}
