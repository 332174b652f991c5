/*
 * Resolves cache files under an "apptimize" folder in the app's files directory and reads them as
 * timestamped entries; both readers share read, and readEntry also deletes the file.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * The SDK's cache files. A process entry is read once (and removed); a shared entry is left for
 * the other processes.
 */
final class ConfigFiles {
    private static final String TAG = ConfigFiles.class.getSimpleName();
    private static final String DIRECTORY = "apptimize";

    private ConfigFiles() {
    }

    static File getDirectory(Context context) {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        // A mkdirs failure is only logged; the File is still returned, and later reads then find
        // nothing.
        if (!directory.exists() && !directory.mkdirs()) {
            AppLog.warning(TAG, "Cannot create " + directory);
        }
        return directory;
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static CacheEntry readEntry(Context context, ConfigProvider configProvider, String key) {
        File file = getFile(context, key);
        CacheEntry entry = read(file);
        // The file is deleted only after a successful read. A failed delete is logged and the
        // entry is still returned, so the same entry may be read again.
        if (entry != null && !file.delete()) {
            AppLog.warning(TAG, "Cannot remove " + file);
        }
        return entry;
    }

    static CacheEntry readSharedEntry(Context context, ConfigProvider configProvider, String key) {
        return read(getFile(context, key));
    }

    private static CacheEntry read(File file) {
        if (!file.isFile()) {
            return null;
        }
        String data = DeviceIds.readString(file);
        // The file's lastModified time becomes the timestamp; a null read from DeviceIds also
        // yields null.
        return data == null ? null : new CacheEntry(new Date(file.lastModified()), data);
    }
}
