/*
 * Value object for a stored config, together with the client, label, value, app and SDK versions,
 * device id, live flag and active test ids. fromJson and toJson use the same keys, so a handle
 * written by toJson reads back through fromJson; the nested config goes through ConfigBase in both
 * directions. The id set is copied on the way in and on the way out, so callers never alter the
 * set a handle holds. The with methods return new handles and leave this one unchanged.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored state handle: the published config plus who, when and which ids it was stored for.
 */
public class StateSnapshot {
    private final String clientId;
    private final String label;
    private final String value;
    private final String appVersion;
    private final String sdkVersion;
    private final ConfigBase config;
    private final Set<Long> activeIds;
    private final String deviceId;
    private final boolean live;

    public StateSnapshot(String clientId, String label, String value, String appVersion, String sdkVersion, ConfigBase config,
              Set<Long> activeIds, String deviceId, boolean live) {
        this.clientId = clientId;
        this.label = label;
        this.value = value;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.config = config;
        // Copies the set so that later changes to the caller's set do not reach this handle; a
        // null set throws NullPointerException.
        this.activeIds = new HashSet<Long>(activeIds);
        this.deviceId = deviceId;
        this.live = live;
    }

    /**
     * Reads a handle written by toJson. activeIds, config and live are required and throw
     * JSONException when absent; the string fields fall back to null.
     */
    public static StateSnapshot fromJson(JSONObject json, ConfigProvider config) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        JSONArray array = json.getJSONArray("activeIds");
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return new StateSnapshot(
                json.optString("clientId", null),
                json.optString("label", null),
                json.optString("value", null),
                json.optString("appVersion", null),
                json.optString("sdkVersion", null),
                ConfigBase.fromJson(json.getJSONObject("config"), config),
                ids,
                json.optString("deviceId", null),
                json.getBoolean("live"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("clientId", clientId);
        json.put("label", label);
        json.put("value", value);
        json.put("appVersion", appVersion);
        json.put("sdkVersion", sdkVersion);
        json.put("config", config.toJson());
        // The id set becomes a JSON array, which fromJson reads back one element at a time.
        json.put("activeIds", new JSONArray(activeIds));
        json.put("deviceId", deviceId);
        json.put("live", live);
        return json;
    }

    public ConfigBase getConfig() {
        return config;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Who and which build the state was stored for.
     */
    public String getKey() {
        // Joins the four parts with colons, and a null part prints as "null": client c1, device
        // d1, app 2.0 and SDK 3.1 give c1:d1:2.0:3.1.
        return clientId + ":" + deviceId + ":" + appVersion + ":" + sdkVersion;
    }

    public Long getVersion() {
        // Casts the config's version to long and boxes it.
        return (long) config.getVersion();
    }

    public Set<Long> getActiveIds() {
        // Returns a copy, so callers can change the result without touching this handle.
        return new HashSet<Long>(activeIds);
    }

    public StateSnapshot withActiveIds(Set<Long> ids) {
        // Copies every field except the ids; the constructor copies the given set in turn.
        return new StateSnapshot(clientId, label, value, appVersion, sdkVersion, config, ids, deviceId, live);
    }

    public StateSnapshot withVersions(String appVersion, String sdkVersion) {
        // Works like withActiveIds but for the two version strings, so the new handle has a
        // different getKey result.
        return new StateSnapshot(clientId, label, value, appVersion, sdkVersion, config, activeIds, deviceId, live);
    }
}
