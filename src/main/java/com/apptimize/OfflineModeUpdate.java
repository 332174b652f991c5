/*
 * Task that copies the owner's offline flag onto the shared connectivity object.
 */
package com.apptimize;

/**
 * Applies the offline setting: while offline no request goes to the server.
 */
class OfflineModeUpdate extends BaseTask {
    final OfflineModeTask owner;

    OfflineModeUpdate(OfflineModeTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Until that object exists, the flag is not applied and nothing else happens.
        if (Apptimize.connectivity != null) {
            Apptimize.connectivity.setOffline(owner.offline);
        }
    }
}
