/*
 * A task that, when run, tells its AdapterViewTracker to refresh, while also keeping a reference
 * to its AdapterItemCallback owner.
 */
package com.apptimize;

class AdapterViewRefresher extends BaseTask {

    final AdapterViewTracker adapterViewNode;
    final AdapterItemCallback owner;

    AdapterViewRefresher(AdapterItemCallback adapterOwner, AdapterViewTracker viewTracker) {
        owner = adapterOwner;
        adapterViewNode = viewTracker;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
