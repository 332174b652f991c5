/*
 * Holds the installation id read by load, and offers small static helpers for reading a text file
 * and filtering maps by value type.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This installation's device id, and small helpers.
 */
final class DeviceIds {
    private static final String TAG = DeviceIds.class.getSimpleName();
    /**
     * Null until load runs; volatile so other threads see the loaded value.
     */
    private static volatile String deviceId;

    private DeviceIds() {
    }

    static void load(Context context, ConfigProvider configProvider) {
        deviceId = ContextHelper.getInstallationId(context, configProvider);
    }

    static String getDeviceId() {
        return deviceId;
    }

    static String readString(File file) {
        // A missing path or a directory yields null; so does a read failure, which is also logged.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(HashHelper.readBytes(in), "UTF-8").trim();
        } catch (IOException e) {
            AppLog.warning(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    static <T> Map<String, T> convert(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries whose value is null or not of the type are dropped, and keys become strings,
            // so a null key becomes "null".
            if (type.isInstance(entry.getValue())) {
                result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Example: countNonNull("a", null, 3) returns 2.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
