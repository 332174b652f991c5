/*
 * Runnable that passes one fetch result to every listener on the ConfigSyncManager, in list order,
 * on the thread that runs it.
 */
package com.apptimize;

/**
 * Tells the state listeners that a fetch is done.
 */
class ReportAction implements Runnable {
    final ConfigSyncManager owner;
    final Snapshot result;

    ReportAction(ConfigSyncManager owner, Snapshot result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        for (StateListener listener : owner.listeners) {
            listener.onFetched(result);
        }
    }
}
