/*
 * Static log forwarder: once a store is attached and start has been called, each log line becomes
 * a JSON record queued on the store, until stop is called.
 */
package com.apptimize;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the SDK's log lines to the dashboard once the dashboard asks for them.
 */
final class RemoteLogger {
    private static final ThreadLocal<Boolean> forwarding = new ThreadLocal<Boolean>();
    private static ConfigStore store;
    private static boolean started = false;

    private RemoteLogger() {
    }

    static synchronized void attach(ConfigStore target) {
        store = target;
    }

    static synchronized void start() {
        started = true;
    }

    static synchronized void stop() {
        started = false;
    }

    static void log(String levelTag, String tag, String message, Throwable t) {
        ConfigStore target;
        // Only the flag and the store are read under the lock; the JSON work and the enqueue run
        // outside it.
        synchronized (RemoteLogger.class) {
            if (!started || store == null) {
                return;
            }
            target = store;
        }
        // The per-thread flag drops any line logged while JSON is built or enqueued, so forwarding
        // cannot recurse.
        if (forwarding.get() != null) {
            // a line logged while forwarding a line
            return;
        }
        forwarding.set(Boolean.TRUE);
        try {
            JSONObject data = new JSONObject();
            data.put("type", "log");
            data.put("level", levelTag);
            data.put("tag", tag);
            data.put("message", message);
            if (t != null) {
                data.put("stackTrace", Log.getStackTraceString(t));
            }
            target.enqueue(data);
        } catch (JSONException e) {
            AppLog.warning(ConfigStore.TAG, "Cannot forward a log line", e);
        } finally {
            // Cleared in finally, so a thrown exception does not block later lines on this thread.
            forwarding.remove();
        }
    }
}
