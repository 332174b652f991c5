/*
 * Keeps one RemoteConfig and replaces it as a whole rather than changing it. Construction falls
 * back to RemoteConfig.DEFAULT for null, and update builds a new config with merged attributes
 * under the instance lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The current remote settings (upload intervals, enabled event types, attributes).
 */
class SnapshotSource {
    private final ConfigProvider context;
    private RemoteConfig config;

    SnapshotSource(ConfigProvider context, RemoteConfig settings) {
        this.context = context;
        this.config = settings != null ? settings : RemoteConfig.DEFAULT;
    }

    synchronized RemoteConfig getConfig() {
        return config;
    }

    /**
     * Merges the user's test name to variant name pairs into the settings' attributes.
     */
    synchronized void update(Map<String, String> variants) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (config.attributes != null) {
            attributes.putAll(config.attributes);
        }
        // Variants are added after the stored attributes, so a test name already present takes the
        // new variant: {a=x} merged with {a=y, b=z} gives {a=y, b=z}.
        attributes.putAll(variants);
        // All other fields carry over unchanged, and a RemoteConfig returned earlier by getConfig
        // is not altered by this code.
        config = new RemoteConfig(config.minUploadInterval, config.maxCacheAge, config.retryInterval,
                config.refreshInterval, config.eventNames, config.sessionNames, config.blockNames, config.dataNames,
                attributes, config.enabledFeatures);
    }
}
