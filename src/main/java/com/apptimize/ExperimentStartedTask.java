/*
 * Looks up the current Activity through the tracker's dispatcher at run time, not at construction,
 * and applies the JSON config to it.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

// Applies a preview sent by the dashboard to the Activity in front.
class ExperimentStartedTask extends BaseTask {
    final MessageListener owner;
    final JSONObject data;

    ExperimentStartedTask(MessageListener owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        Activity activity = owner.tracker.dispatcher.getCurrentActivity();
        // With no Activity in front, the data is dropped, not kept for later.
        if (activity != null) {
            owner.tracker.applyConfig(activity, data);
        }
    }
}
