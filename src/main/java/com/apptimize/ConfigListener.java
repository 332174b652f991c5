/*
 * Callback interface: each command arrives as JSON, and onStart takes no data.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the dashboard's commands that concern the visual editor.
 */
interface ConfigListener {

    void onConfigUpdated(JSONObject update);

    void onReset(JSONObject data);

    void onExperimentStarted(JSONObject data);

    void onSessionEnd(JSONObject data);

    void onBatchReceived(JSONObject batch);

    void onEventLogged(JSONObject payload);

    void onStart();
}
