package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Callback for an upload request made by a Tracker.
 */
class UploadCallback implements ResultCallback<JSONObject> {
    final AtomicBoolean success;
    final String urlsHash;
    final Tracker tracker;

    UploadCallback(Tracker parent, AtomicBoolean success, String time) {
        tracker = parent;
        this.success = success;
        this.urlsHash = time;
    }

    @Override
    public void onConnected(JSONObject response, HttpURLConnection conn) {
        success.set(true);
        tracker.handleResponse(response, conn, urlsHash);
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
