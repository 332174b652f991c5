/*
 * Routes the four outcomes of an upload back to its Tracker, each one ending with finishRequest.
 * Three outcomes set the shared success flag to true; onResponse, the failure path, leaves the
 * flag unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Callback for an upload request made by a Tracker.
 */
class UploadCallback implements ResultCallback<JSONObject> {
    /**
     * Owned by the caller; this class only ever sets it to true.
     */
    final AtomicBoolean success;
    final String url;
    final Tracker tracker;

    UploadCallback(Tracker parent, AtomicBoolean success, String url) {
        tracker = parent;
        this.success = success;
        this.url = url;
    }

    @Override
    public void onConnected(JSONObject response, HttpURLConnection conn) {
        success.set(true);
        tracker.handleResponse(response, conn, url);
        tracker.finishRequest();
    }

    @Override
    public void onResponse(HttpURLConnection conn) {
        tracker.handleFailure(conn);
        tracker.finishRequest();
    }

    @Override
    public void onSuccess() {
        success.set(true);
        tracker.handleSkipped();
        tracker.finishRequest();
    }

    @Override
    public void onCancel() {
        success.set(true);
        tracker.handleCached();
        tracker.finishRequest();
    }

}
