/*
 * Saves a FeatureToggleStore's cached flags and enabled states as two JSON objects, and on load
 * replaces both fields on the store. Both keys must be present when loading.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and restores a FeatureToggleStore's flag values.
 * JSON: {"flags": {name: boolean}, "enabled": {name: boolean}}.
 */
class FlagsSettingsHandler implements SettingsStore.Handler {
    final FeatureToggleStore owner;

    FlagsSettingsHandler(FeatureToggleStore owner) {
        this.owner = owner;
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONObject json = new JSONObject();
        // Copies the store's current map into a JSON object at save time.
        json.put("flags", new JSONObject(owner.cachedFlags));
        json.put("enabled", new JSONObject(owner.flagsState.getValues()));
        return json;
    }

    @Override
    public void load(JSONObject settings) throws JSONException {
        // getJSONObject throws JSONException if the key is absent, and then neither field is
        // replaced.
        owner.cachedFlags = readFlags(settings.getJSONObject("flags"));
        // The store gets a new FlagState rather than an edited one, since FlagState is immutable.
        owner.flagsState = new FlagState(readFlags(settings.getJSONObject("enabled")));
    }

    private static Map<String, Boolean> readFlags(JSONObject json) throws JSONException {
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        // Reads every key, so keys the store does not know also come back.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Throws JSONException when a value is not a boolean, and no result is returned.
            flags.put(key, json.getBoolean(key));
        }
        return flags;
    }
}
