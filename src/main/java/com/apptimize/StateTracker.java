/*
 * Holds one state handle in memory and mirrors it to a LocalStore entry, under a key chosen by the
 * override flag. The first getStored calls refresh, which loads and parses the stored text; store
 * replaces the handle and writes it through persist. Every method synchronizes on the tracker, so
 * loads and writes never interleave.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one state handle (live, or the dashboard's override) and persists it in a store.
 */
class StateTracker {
    private static final String TAG = StateTracker.class.getSimpleName();

    private final StoreProvider store;
    private final ConfigProvider context;
    private final String key;
    private StateSnapshot stored;
    private boolean loaded;

    StateTracker(StoreProvider store, ConfigProvider context, boolean isOverride) {
        this.store = store;
        this.context = context;
        this.key = isOverride ? "overrideState" : "liveState";
    }

    synchronized StateSnapshot getStored() {
        if (!loaded) {
            // Loads only once: after the first refresh, later calls return the cached handle, even
            // when it is null.
            refresh();
        }
        return stored;
    }

    synchronized void store(StateSnapshot handle) {
        stored = handle;
        // Marks the handle as loaded, so a later getStored does not replace it with the stored
        // text.
        loaded = true;
        persist();
    }

    /**
     * Reloads the handle from the store.
     */
    synchronized void refresh() {
        // The flag is set before the read, so a missing or unreadable entry leaves a null handle
        // and is not read again.
        loaded = true;
        stored = null;
        EventStore session = store.getStore().open();
        String text;
        try {
            text = session.lookup(key);
            session.open();
        } finally {
            session.close();
        }
        if (text == null) {
            return;
        }
        try {
            stored = StateSnapshot.fromJson(new JSONObject(text), context);
        } catch (JSONException e) {
            AppLog.warning(TAG, "stored state unreadable", e);
        } catch (RuntimeException e) {
            AppLog.warning(TAG, "stored state unreadable", e);
        }
    }

    /**
     * Writes the handle to the store (removes it when there is none).
     */
    synchronized void persist() {
        String text = null;
        if (stored != null) {
            try {
                text = stored.toJson().toString();
            } catch (JSONException e) {
                context.getErrorReporter().logError(ErrorCode.JSON_ERROR, e);
                // On a serialization error nothing is written, so the stored text from before
                // stays in place.
                return;
            }
        }
        ChangeListener session = store.getStore().open();
        try {
            if (text == null) {
                // A null handle removes the entry, so a later refresh reads nothing and yields
                // null.
                session.onPropertyRemoved(key);
            } else {
                session.onPropertySet(key, text);
            }
            session.open();
        } finally {
            session.close();
        }
    }
}
