/*
 * Creates one LocalStore for a context and name on first use. getStore is synchronized, so even
 * concurrent first calls create only one store.
 */
package com.apptimize;

import android.content.Context;

/**
 * Opens its LocalStore on first use.
 */
class StoreProvider {
    private final Context context;
    private final String name;
    private LocalStore store;

    StoreProvider(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    synchronized LocalStore getStore() {
        if (store == null) {
            store = new LocalStore(context, name);
        }
        return store;
    }
}
