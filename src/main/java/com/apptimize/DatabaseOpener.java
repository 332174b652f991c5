/*
 * Hands its LocalStore to a DatabaseOpenTask on the shared executor, so start returns before the
 * database is open.
 */
package com.apptimize;

/**
 * Opens a {@link LocalStore}'s database on a background thread.
 */
class DatabaseOpener {
    final LocalStore owner;

    DatabaseOpener(LocalStore owner) {
        this.owner = owner;
    }

    void start() {
        ExecutorHolder.executor.execute(new DatabaseOpenTask(this));
    }
}
