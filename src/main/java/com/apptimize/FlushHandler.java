/*
 * On each handle call, writes the store's serialized snapshot and then its last version number as
 * string properties of the session.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Writes the snapshot of a {@link VersionedStore} and the version it last applied to the store.
 */
class FlushHandler implements Dispatcher.Handler {
    final VersionedStore store;

    FlushHandler(VersionedStore store) {
        this.store = store;
    }

    @Override
    public void handle(ChangeListener session) throws JSONException {
        session.onPropertySet(Dispatcher.SNAPSHOT_KEY, store.snapshot.serialize().toString());
        // The version is written after the snapshot and in decimal form, for example "7".
        session.onPropertySet(Dispatcher.VERSION_KEY, String.valueOf(store.lastVersion));
    }
}
