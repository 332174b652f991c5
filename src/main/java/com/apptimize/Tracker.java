package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fetches the app's published metadata and hands a well-formed document to the engine; a malformed one is
 * reported and the previous state stays.
 */
class Tracker {
    private static final String TAG = Tracker.class.getSimpleName();

    private final RemoteConfigClient client;
    private final il engine;
    private final ConfigProvider context;
    private boolean pending;

    Tracker(RemoteConfigClient client, il engine, ConfigProvider context) {
        this.client = client;
        this.engine = engine;
        this.context = context;
    }

    /**
     * Fetches the metadata once; returns whether the request got an answer (or was skipped offline).
     */
    boolean fetch() {
        synchronized (this) {
            if (pending) {
                return false;
            }
            pending = true;
        }
        AtomicBoolean success = new AtomicBoolean(false);
        String url = client.settings.getMetadataUrl();
        if (url == null) {
            finishRequest();
            return false;
        }
        client.fetchConfig(url, TAG, new UploadCallback(this, success, url));
        return success.get();
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        try {
            engine.queueEventAsync(pp.fromJson(response, context), urlsHash, connection.getHeaderField("ETag"), false);
        } catch (StateParseException e) {
            AppLog.warning(TAG, "metadata rejected", e);
            context.getErrorReporter().logError(ErrorCode.JSON_ERROR, e);
        }
    }

    void handleFailure(HttpURLConnection connection) {
        AppLog.warning(TAG, "metadata request failed");
    }

    void handleSkipped() {
        AppLog.info(TAG, "metadata request skipped while offline");
    }

    void handleCached() {
        AppLog.info(TAG, "metadata unchanged");
    }

    synchronized void finishRequest() {
        pending = false;
    }
}
