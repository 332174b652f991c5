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
        LocalStore.access$600(owner, database, propertyName, propertyValue);
    }

    @Override
    public void onPropertyRemoved(String propertyName) {
        LocalStore.access$700(owner, database, propertyName);
    }

    @Override
    public void onEventsReceived(List<JSONObject> newEvents) {
        LocalStore.access$1000(owner, database, newEvents);
    }

    @Override
    public void onExperimentsLoaded(List<Event> experiments) {
        LocalStore.access$900(owner, database, experiments);
    }
}
