/*
 * Wraps one DebugFlags block as a Flags event; parse and writeJson read and write it under the
 * "block" key beside the kind tag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant's visual change block. JSON: {"kind": "block", "block": DebugFlags JSON}.
 */
public class BlockEvent extends Flags {
    static final String KIND_BLOCK = "block";

    private final DebugFlags block;

    BlockEvent(DebugFlags block) {
        this.block = block;
    }

    static BlockEvent parse(JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when the "block" key is missing or is not an object.
        return new BlockEvent(DebugFlags.fromJson(json.getJSONObject(KIND_BLOCK)));
    }

    public DebugFlags getBlock() {
        return block;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put(KIND, KIND_BLOCK);
        json.put(KIND_BLOCK, block.toJson());
    }
}
