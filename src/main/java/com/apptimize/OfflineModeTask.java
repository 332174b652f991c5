/*
 * Posts an OfflineModeUpdate that wraps this task to the TaskDispatcher, carrying the requested
 * offline flag with it.
 */
package com.apptimize;

final class OfflineModeTask extends BaseTask {
    final boolean offline;

    OfflineModeTask(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        TaskDispatcher.post(
                new OfflineModeUpdate(this)
        );
    }
}
