/*
 * Dispatcher handler that reads the stored snapshot string from the session, parses it and sets it
 * on the store.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores the stored snapshot of a {@link VersionedStore}.
 */
class ResumeHandler implements Dispatcher.Handler {
    final VersionedStore store;
    final ConfigProvider settings;

    ResumeHandler(VersionedStore store, ConfigProvider settings) {
        this.store = store;
        this.settings = settings;
    }

    @Override
    public void handle(ChangeListener session) {
        String stored = session.lookup(Dispatcher.SNAPSHOT_KEY);
        // When nothing is stored, the store's snapshot is left as it was.
        if (stored == null) {
            return;
        }
        try {
            store.snapshot = Snapshot.deserialize(new JSONObject(stored), settings);
        } catch (JSONException exception) {
            AppLog.warning(VersionedStore.TAG, "Dropping an unreadable stored snapshot", exception);
            settings.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
        }
    }
}
