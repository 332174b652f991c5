package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  Persistent storage using SharedPreferences.
 *
 */
public class Storage {

    private static final String TAG;

    private ProcessLock lock;

    private ConfigProvider config = null;

    private static Storage instance = null;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", ""};
        String[] strings = new String[encoded.length];
        int[] key = {40, 16, 1, 32, 73};
        for (int n = 0; n < encoded.length; n++) {
            // Each character is XOR-masked with a five-value rolling key.
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = Storage.class.getSimpleName();
    }

    public static void initialize(ConfigProvider cp) {
        if (instance == null) {
            instance = new Storage(cp);
        }
    }

    public static Storage getInstance() {
        return instance;
    }

    private Storage(ConfigProvider cp) {
        config = cp;
        lock = new LocalLock();
    }

    /**
     * Get an instance of the shared preferences.
     * @param context The context to use.
     * @return instance of shared preferences.
     */
    final SharedPreferences getPreferences(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(STRINGS[2] + context.getPackageName(),
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean getBoolean(Context context, String key, boolean defValue) {
        context = context.getApplicationContext();
        AtomicReference<Boolean> result = new AtomicReference<Boolean>(defValue);
        runLocked(new PreferenceReadTask(this, result, context, key, defValue));
        return result.get();
    }

    public synchronized void setBoolean(Context context, String key, boolean value) {
        context = context.getApplicationContext();
        apply(context, new BooleanPrefWriter(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defValue) {
        context = context.getApplicationContext();
        AtomicReference<Long> result = new AtomicReference<Long>(defValue);
        runLocked(new LongReadTask(this, result, context, key, defValue));
        return result.get();
    }

    public synchronized void setLong(Context context, String key, long value) {
        context = context.getApplicationContext();
        apply(context, new LongPrefWriter(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defValue) {
        context = context.getApplicationContext();
        AtomicReference<String> result = new AtomicReference<String>(defValue);
        runLocked(new StringReadTask(this, result, context, key, defValue));
        return result.get();
    }

    public synchronized void setString(Context context, String key, String value) {
        context = context.getApplicationContext();
        apply(context, new StringPrefWriter(this, key, value));
    }

    /**
     * Run an editor action on the preferences while holding the storage lock.
     * @param context The context to use.
     * @param action The action to run that will change the shared preferences.
     */
    public synchronized void apply(Context context, PrefsEditorAction action) {
        context = context.getApplicationContext();
        runLocked(new EditorTask(this, context, action));
    }

    /**
     * Clear the preferences in our SharedPreferences block.
     * @param context The context to use.
     */
    public synchronized void clear(Context context) {
        context = context.getApplicationContext();
        apply(context, new PreferencesClearer(this));
    }

    /**
     * Switch to a lock backed by a file in the app's files directory.
     * <p>Disk writes are allowed by StrictMode while the lock is created.
     */
    public void initFiles(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            lock = new PidFileLock(new File(context.getFilesDir(), STRINGS[1]));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Run a changing task with the lock held.
     * @param task The task to run, in a protected environment.
     */
    private void runLocked(BaseTask task) {
        try {
            lock.acquire();
            try {
                task.run();
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            AppLog.error(TAG, STRINGS[0], e);
        }
    }
}
