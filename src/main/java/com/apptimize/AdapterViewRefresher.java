package com.apptimize;

class AdapterViewRefresher extends BaseTask {

    final AdapterViewTracker adapterViewNode;
    final AdapterOwner owner;

    AdapterViewRefresher(AdapterOwner adapterOwner, AdapterViewTracker viewTracker) {
        owner = adapterOwner;
        adapterViewNode = viewTracker;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
