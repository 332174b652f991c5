/*
 * Turns the app's Properties into the starting RemoteConfig: the built-in defaults, with only the
 * refresh interval replaced when the app sets one.
 */
package com.apptimize;

import java.util.Properties;

/**
 * Reads the settings the SDK starts with from the app's Properties.
 */
final class PropertyReader {
    private PropertyReader() {
    }

    // Upload settings until the server sends its own; the app may set the refresh interval
    static RemoteConfig readSnapshotSettings(Properties properties) throws ApptimizeException {
        RemoteConfig defaults = RemoteConfig.DEFAULT;
        Long refreshInterval;
        try {
            refreshInterval = ApptimizeCore.getRefreshIntervalMs(properties);
        } catch (RequestException e) {
            throw new ApptimizeException("Invalid refresh interval", e);
        }
        // When no interval is set, the shared DEFAULT instance itself is returned, not a copy.
        if (refreshInterval == null) {
            return defaults;
        }
        return new RemoteConfig(defaults.minUploadInterval, defaults.maxCacheAge, defaults.retryInterval,
                refreshInterval, defaults.eventNames, defaults.sessionNames, defaults.blockNames,
                defaults.dataNames, defaults.attributes, defaults.enabledFeatures);
    }
}
