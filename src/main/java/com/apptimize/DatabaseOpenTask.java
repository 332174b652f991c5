/*
 * Opens the owner's writable database while its openingDatabase flag is raised, and the finally
 * block clears the flag even if opening throws.
 */
package com.apptimize;

class DatabaseOpenTask extends BaseTask {
    final DatabaseOpener owner;

    DatabaseOpenTask(DatabaseOpener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.openingDatabase = true;
        try {
            this.owner.owner.getWritableDatabase();
        } finally {
            this.owner.owner.openingDatabase = false;
        }
    }
}
