/*
 * Handler that reads the stored version text and sets the store's lastVersion from it.
 */
package com.apptimize;

/**
 * Restores the version of the last snapshot a {@link VersionedStore} applied.
 */
class SyncHandler implements Dispatcher.Handler {
    final VersionedStore store;
    final ConfigProvider settings;

    SyncHandler(VersionedStore store, ConfigProvider settings) {
        this.store = store;
        this.settings = settings;
    }

    @Override
    public void handle(ChangeListener session) {
        String stored = session.lookup(Dispatcher.VERSION_KEY);
        // With no stored version, lastVersion is left unchanged.
        if (stored == null) {
            return;
        }
        try {
            // Text that does not parse, such as "12a", is logged, reported as INTERNAL, and leaves
            // lastVersion as it was.
            store.lastVersion = Long.parseLong(stored);
        } catch (NumberFormatException exception) {
            AppLog.warning(VersionedStore.TAG, "Dropping an unreadable stored version", exception);
            settings.getErrorReporter().logError(ErrorCode.INTERNAL, exception);
        }
    }
}
