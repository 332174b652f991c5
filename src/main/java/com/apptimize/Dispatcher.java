/*
 * Runs registered handlers that restore or write a VersionedStore's metrics state through one
 * store session per run. register collects handlers under a key. start runs the RESUME handlers
 * and dispatch runs the FLUSH ones, in registration order, while holding the store's lock so the
 * state cannot change mid-run. After stop, neither runs again.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Persists a {@link VersionedStore} in its {@link LocalStore}: on {@link #RESUME} its handlers
 * restore the state, on {@link #FLUSH} they write it, each run in one store transaction.
 */
class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    static final Object RESUME = "resume";
    static final Object FLUSH = "flush";

    static final String SNAPSHOT_KEY = "metrics_snapshot";
    static final String VERSION_KEY = "metrics_last_version";

    interface Handler {
        void handle(ChangeListener session) throws JSONException;
    }

    private final VersionedStore store;
    private final StoreProvider provider;
    private final ConfigProvider settings;
    private final Map<Object, List<Handler>> handlers = new HashMap<Object, List<Handler>>();
    private volatile boolean stopped = false;

    Dispatcher(VersionedStore store, StoreProvider provider, ConfigProvider settings) {
        this.store = store;
        this.provider = provider;
        this.settings = settings;
    }

    void register(Object key, Handler handler) {
        List<Handler> list = handlers.get(key);
        if (list == null) {
            list = new ArrayList<Handler>();
            handlers.put(key, list);
        }
        list.add(handler);
    }

    /** Restores the state from the store. */
    void start() {
        run(RESUME);
    }

    /** Writes the state to the store. */
    void dispatch() {
        run(FLUSH);
    }

    void stop() {
        stopped = true;
    }

    private void run(Object key) {
        List<Handler> list = handlers.get(key);
        // A stopped dispatcher, or a key with no handlers, does nothing and opens no session.
        if (stopped || list == null) {
            return;
        }
        // Disk access is allowed on the calling thread for this run, and the old policy is
        // restored even when a handler throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            ChangeListener session = provider.getStore().openSession();
            try {
                synchronized (store) {
                    for (Handler handler : list) {
                        handler.handle(session);
                    }
                }
                // Reached only when every handler succeeded; a JSONException skips it and is
                // logged and reported, and the session is closed either way.
                session.open();
            } catch (JSONException exception) {
                AppLog.warning(TAG, "Cannot persist the metrics state", exception);
                settings.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
            } finally {
                session.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
