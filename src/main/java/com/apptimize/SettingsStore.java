/*
 * Keeps one handler per settings group in registration order. load and save open a store session,
 * read or write one property per group, named by the prefix and the group's string form, and close
 * the session in every case. Both methods are synchronized, so a load and a save never interleave
 * on one instance.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists groups of settings as properties of the local store; each group's handler turns its
 * state into JSON and back.
 */
class SettingsStore {
    static final String DEFAULT_GROUP = "featureFlags";
    private static final String PREFIX = "settings.";

    interface Handler {
        JSONObject save() throws JSONException;

        void load(JSONObject settings) throws JSONException;
    }

    private final Object owner;
    private final StoreProvider storeProvider;
    private final ConfigProvider config;
    /**
     * LinkedHashMap keeps groups in registration order; registering a group again replaces its
     * handler but keeps its original place.
     */
    private final Map<Object, Handler> handlers = new LinkedHashMap<Object, Handler>();

    SettingsStore(Object owner, StoreProvider storeProvider, ConfigProvider config) {
        this.owner = owner;
        this.storeProvider = storeProvider;
        this.config = config;
    }

    synchronized void register(Object group, Handler handler) {
        handlers.put(group, handler);
    }

    synchronized void load() {
        ChangeListener session = storeProvider.getStore().openSession();
        try {
            for (Map.Entry<Object, Handler> entry : handlers.entrySet()) {
                // For example, group "featureFlags" reads property "settings.featureFlags"; a
                // missing property leaves that group's handler untouched.
                String stored = session.lookup(PREFIX + entry.getKey());
                if (stored != null) {
                    entry.getValue().load(new JSONObject(stored));
                }
            }
            // Reached only when every group loaded; a JSONException skips this call and every
            // group after the failing one.
            session.open();
        } catch (JSONException e) {
            // The error is logged and reported as JSON_ERROR rather than thrown, so callers see
            // load return normally.
            AppLog.error(owner.getClass().getSimpleName(), "Cannot read stored settings", e);
            config.getErrorReporter().logError(ErrorCode.JSON_ERROR, e);
        } finally {
            session.close();
        }
    }

    synchronized void save() {
        ChangeListener session = storeProvider.getStore().openSession();
        try {
            for (Map.Entry<Object, Handler> entry : handlers.entrySet()) {
                // Every group is written each time, replacing whatever its property held.
                session.onPropertySet(PREFIX + entry.getKey(), entry.getValue().save().toString());
            }
            // As with load, this is reached only if every group saved without a JSONException.
            session.open();
        } catch (JSONException e) {
            AppLog.error(owner.getClass().getSimpleName(), "Cannot store settings", e);
            config.getErrorReporter().logError(ErrorCode.JSON_ERROR, e);
        } finally {
            session.close();
        }
    }
}
