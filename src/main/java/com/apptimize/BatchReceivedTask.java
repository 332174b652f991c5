package com.apptimize;

import org.json.JSONObject;

/**
 * Task that applies one received JSON update to its owner's tracker when an executor runs it.
 */
class BatchReceivedTask extends BaseTask {
    final MessageListener owner;
    final JSONObject data;

    BatchReceivedTask(MessageListener owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        // Runs on whatever thread executes the task, not necessarily the thread that created it.
        owner.tracker.applyUpdate(data);
    }
}
