/*
 * Decides whether this SDK instance may run on this device, keeping that decision in per-device
 * state built at construction and changed later by server config. The constructor sets the process
 * name, reads process and shared config entries, reads a per-device cache file, and may record the
 * device in a stored ID set. It then derives optedOut and overridden from stored JSON ID sets.
 * After that, applyServerConfig can switch the instance off. logWithLevel prefixes messages while
 * it is off, writeToCache and clearCache manage the cache file, and reportPending sends what was
 * found to the error reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @exclude */
public class ApptimizeCache {

    private static final String TAG = ApptimizeCache.class.getSimpleName();

    /**
     * Message and key table, filled once by the static block through decode; indexes into it are
     * used all through the class.
     */
    private static final String[] strings;

    static {
        // Encoded string table, decoded once when the class is loaded.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Each char is XORed with a key picked by its index modulo five, so index 7 uses key 28.
     * Applying decode twice gives back the input because XOR undoes itself. The result is
     * interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Left null when the constructor returns early because the instance is disabled.
     */
    private final File cacheFile;

    private final Context appContext;

    /**
     * Stays empty unless debugConfig finds this pid among the running processes. While it is
     * empty, the default file name and config keys are used.
     */
    private String processName = "";
    CacheEntry processConfig = null;
    CacheEntry sharedConfig = null;
    private final boolean optedOut;
    private final boolean isDebug;
    /**
     * Holds the reason recorded when the device is registered. logWithLevel and reportPending both
     * use it.
     */
    private String cachedData = null;

    private boolean disabled = false;
    private boolean overridden = false;

    public ApptimizeCache(Context context, ConfigProvider configProvider, boolean debugConfig, boolean isDebug) {
        this.appContext = context.getApplicationContext();

        this.isDebug = isDebug;

        // When neither flag is set, the instance is off from the start and no files or storage are
        // touched.
        if (!isDebug && !debugConfig) {
            cacheFile = null;
            optedOut = false;
            disabled = true;
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            optedOut = false;
            disabled = true;
            Apptimize.handleUnsupported(strings[15]);
            return;
        }


        // A failed lookup, or no matching pid, leaves processName empty, so the per-process keys
        // fall back to their defaults.
        if (debugConfig) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(strings[18]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        this.processName = processInfo.processName;
                        break;
                    }
                }
            }
            catch (Exception ignore) {
            }
        }

        // The keys depend on processName, so this must run after the lookup above.
        processConfig = ConfigFiles.readEntry(context, configProvider, getProcessCacheKey());
        if(processConfig != null) {
            AppLog.debugLocal(TAG, strings[21] + processConfig.getTimestamp().getTime() + " " + processConfig.getTimestamp() + strings[24] + processConfig.getData());
        }

        sharedConfig = ConfigFiles.readSharedEntry(context, configProvider, getSharedCacheKey());
        if(sharedConfig != null) {
            AppLog.debugLocal(TAG, strings[26] + sharedConfig.getTimestamp().getTime() + " " + sharedConfig.getTimestamp());
        }

        // allowThreadDiskReads returns the old policy. The finally block restores it so the
        // relaxed policy doesn't outlive this read, even if the read throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cachedData = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        // cachedData is set before registerDevice, which logs it. The file is deleted afterwards
        // so the next launch doesn't register again from the same file.
        if (cachedData != null) {
            registerDevice();
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        }
        if (processConfig != null && processConfig.getData() != null && processConfig.getData().length() > 0) {
            String[] args = processConfig.getData().split("");
            if (args.length > 0) {
                if (args[0].equals(strings[23])) {
                    cachedData = strings[19];
                    registerDevice();
                }
            }
        }
        // This applies only when nothing above set cachedData. Example: shared timestamp 1,000,000
        // ms and process timestamp 1,050,000 ms gives 1,050,000 < 1,060,000, so the device
        // registers. A process timestamp of 1,070,000 ms does not.
        if (cachedData == null && processConfig != null && sharedConfig != null && processConfig.getTimestamp().getTime() < sharedConfig.getTimestamp().getTime() + 60 * 1000) {
            cachedData = strings[17];
            registerDevice();
        }

        Set<String> blockedIds = loadIdSet(strings[22]);
        optedOut = blockedIds.contains(DeviceIds.getDeviceId());
        AppLog.debugLocal(TAG, strings[20] + optedOut + strings[16] + blockedIds);

        // Any disabled value set earlier in this constructor is replaced here, so on this path the
        // instance starts off only when the device is in the overridden set.
        overridden = loadIdSet(strings[25]).contains(DeviceIds.getDeviceId());
        disabled = overridden;
    }

    /**
     * Returns the file's whole content, or null if the file is missing or the read fails. Failures
     * are logged, not thrown.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[29]);
            return scanner.useDelimiter(strings[30]).next();
        } catch (Exception e) {
            AppLog.debugLocal(TAG, strings[31] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * Adds this device's ID to the set loaded from storage and writes it back as a JSON array. The
     * set is a fresh copy from loadIdSet, so changing it doesn't affect other callers.
     */
    private void registerDevice() {
        String deviceId = DeviceIds.getDeviceId();

        AppLog.warningForced(TAG, strings[14] + cachedData);

        Set<String> registered = loadIdSet(strings[13]);
        registered.add(deviceId);
        String json = new JSONArray(registered).toString();
        saveIdSet(strings[12], json);
    }

    /** @exclude */
    public void applyServerConfig(JSONObject config) {
        // The inactive set is parsed before the try, so the finally block can check it even if
        // saving the active set throws.
        Set<String> inactiveIds = parseIdSet(config, strings[2]);
        boolean didOverride = false;
        try {
            Set<String> activeIds = parseIdSet(config, strings[1]);
            String json = new JSONArray(activeIds).toString();
            saveIdSet(strings[0], json);
        } finally {
            if (inactiveIds.contains(DeviceIds.getDeviceId())) {
                synchronized (this) {
                    // didOverride is true only when the instance goes from enabled to disabled.
                    // handleDisabled therefore fires once per change and is called outside the
                    // lock.
                    didOverride = !disabled;
                    disabled = true;
                    overridden = true;
                }
                if (didOverride) {
                    Apptimize.handleDisabled();
                }
            }
        }
    }

    /**
     * With a process name, both the process name and the device ID go into the file name, so each
     * process gets its own cache file.
     */
    private String getCacheFileName() {
        if (processName.equals("")) {
            return strings[33] + DeviceIds.getDeviceId();
        } else {
            return strings[32] + processName + "" + DeviceIds.getDeviceId();
        }
    }

    private String getProcessCacheKey() {
        if (processName.equals("")) {
            return strings[6];
        } else {
            return strings[5] + processName;
        }
    }

    private String getLegacyFileName() {
        return strings[35];
    }

    private String getSharedCacheKey() {
        if (processName.equals("")) {
            return strings[8];
        } else {
            return strings[7] + processName;
        }
    }

    /**
     * Synchronized because applyServerConfig and setDisabled change disabled from other threads.
     */
    public synchronized boolean isDisabled() {
        return disabled;
    }

    public String getProcessCachePath(Context context) {
        return ConfigFiles.getFile(context, getProcessCacheKey()).getAbsolutePath();
    }

    public String getLegacyFilePath(Context context) {
        if(Config.useStorageDirectory) {
            final File externalFile = new File(ContextHelper.getExternalFile(), getLegacyFileName());
            return externalFile.getAbsolutePath();
        } else {
            File legacyFile = ConfigFiles.getFile(context, getLegacyFileName());
            return legacyFile.getAbsolutePath();
        }
    }

    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns false while enabled, leaving the caller to log normally. While disabled, the message
     * gets a prefix that names the device when overridden and otherwise depends on isDebug. A
     * level not among the listed cases is not logged, but the method still returns true.
     */
    public boolean logWithLevel(ApptimizeOptions.LogLevel logLevel, String tag, String message) {

        if (isDisabled()) {
            String identifier;

            if (overridden) {
                identifier = strings[39] + DeviceIds.getDeviceId() + strings[41];
            } else {
                identifier = isDebug ? strings[40] : strings[37];
            }

            String cachedString = "";
            if (this.cachedData != null) {
                cachedString = strings[38] + cachedData + "";
            }

            message = identifier + cachedString + strings[36] + message;
            switch (logLevel) {
                case ERROR:
                    AppLog.errorBoth(tag, message);
                    break;
                case WARNING:
                    AppLog.warningBoth(tag, message);
                    break;
                case INFO:
                    AppLog.infoBoth(tag, message);
                    break;
                case DEBUG:
                    AppLog.debugBoth(tag, message);
                    break;
                case VERBOSE:
                    AppLog.verboseBoth(tag, message);
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    /** @exclude */
    public synchronized boolean writeToCache(String json) {

        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] data = json.getBytes(strings[34]);
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }

            return true;
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public synchronized void clearCache() {
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    /**
     * <p>Return whether this device is neither opted out nor disabled.</p>
     */
    public synchronized boolean isActive() {
        return !optedOut && !disabled;
    }

    /**
     * Returns an empty set when the key has no stored value. If parsing throws, the error is
     * logged and the IDs added so far are returned.
     */
    private synchronized Set<String> loadIdSet(String key) {
        Set<String> ids = new HashSet<>();

        // This is valid JSON: '["abc", "def", "ghi"]' -- i.e., a JSON array of JSON strings (if any).
        String listString = Storage.getInstance().getString(appContext, key, null);
        if (listString != null) {
            try {
                JSONArray array = new JSONArray(listString);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                AppLog.error(TAG, strings[28], e);
            }
        }

        return ids;
    }

    private synchronized void saveIdSet(String key, String ids) {
        Storage.getInstance().setString(appContext, key, ids);
    }

    /**
     * A missing key or a non-array value gives an empty set. An element that getString rejects is
     * logged and skipped, and the other elements are kept.
     */
    private static Set<String> parseIdSet(JSONObject object, String key) {
        Set<String> ids = new HashSet<>();

        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    ids.add(array.getString(i));
                } catch (JSONException e) {
                    AppLog.error(TAG, strings[27], e);
                }
            }
        }

        return ids;
    }

    /**
     * processConfig is set to null after it is reported, so later calls don't report it again. A
     * non-empty cachedData is sent with its value. Otherwise an opted-out device logs the same
     * error code without data.
     */
    public void reportPending(ConfigProvider configProvider) {
        if(processConfig != null) {
            Map<String, Object> map = new HashMap<>();
            if(processConfig.getData() != null && processConfig.getData().length() > 0) {
                map.put(strings[3], processConfig.getData());
            }
            configProvider.getErrorReporter().recordEvent(ErrorCode.PROCESS_CONFIG_LOADED, map);
            processConfig = null;
        }
        if(cachedData != null && cachedData.length() != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put(strings[4], cachedData);
            configProvider.getErrorReporter().recordEvent(ErrorCode.DEVICE_DISABLED, map);
        } else if(optedOut) {
            configProvider.getErrorReporter().logEvent(ErrorCode.DEVICE_DISABLED);
        }
    }

    /**
     * Each config file whose name starts with one of three prefixes is read through readEntry, and
     * the returned entry is discarded.
     */
    public static void cleanStaleCaches(Context context, ConfigProvider configProvider) {
        File[] configFileList = ConfigFiles.getDirectory(context).listFiles();
        if(configFileList != null && configFileList.length > 0) {
            for(File cacheFile: configFileList) {
                if(cacheFile.getName().startsWith(strings[11]) ||
                        cacheFile.getName().startsWith(strings[9]) ||
                        cacheFile.getName().startsWith(strings[10])) {
                    ConfigFiles.readEntry(context, configProvider, cacheFile.getName());
                }
            }
        }
    }
}
