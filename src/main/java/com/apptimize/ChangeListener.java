/*
 * Applies server updates to the LocalStore. Property sets, property removals and received events
 * are passed to the store's static writers, together with the database handle inherited from
 * TransactionHelper, and recorded events are inserted.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ChangeListener extends TransactionHelper implements ServerUpdateListener {
    final LocalStore owner;

    public ChangeListener(LocalStore localStore) {
        super(localStore);
        owner = localStore;
    }

    @Override
    public void onPropertySet(String propertyName, String propertyValue) {
        LocalStore.setProperty(owner, database, propertyName, propertyValue);
    }

    @Override
    public void onPropertyRemoved(String propertyName) {
        LocalStore.removeProperty(owner, database, propertyName);
    }

    @Override
    public void onEventsReceived(List<JSONObject> newEvents) {
        // Events received from the server are deleted locally, not stored.
        LocalStore.deleteEvents(owner, database, newEvents);
    }

    @Override
    public void onEventsRecorded(List<Event> events) {
        LocalStore.insertEvents(owner, database, events);
    }
}
