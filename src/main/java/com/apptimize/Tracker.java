/*
 * Fetches the metadata document from the URL in the client's settings through fetchConfig, passing
 * an UploadCallback that carries this tracker, a success flag and the URL. A parsed response is
 * queued on the engine with the urls hash and the response's ETag header, while the other outcomes
 * are only logged. The pending flag, guarded by this object's lock, allows one fetch in progress
 * at a time. finishRequest clears the flag and schedules the next fetch on the shared scheduler,
 * replacing any earlier scheduled one.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fetches the app's published metadata and hands a well-formed document to the engine; a malformed one is
 * reported and the previous state stays. Fetches again when the app comes to the foreground and at the refresh
 * interval of the remote settings.
 */
class Tracker implements LifecycleListener {
    private static final String TAG = Tracker.class.getSimpleName();

    private final RemoteConfigClient client;
    private final Engine engine;
    private final ConfigProvider context;
    private final SnapshotSource settings;
    /**
     * Set while a fetch is in progress; read and written only under this object's lock.
     */
    private boolean pending;
    /**
     * The next scheduled fetch; finishRequest cancels it and replaces it.
     */
    private ScheduledFuture<?> refresh;

    Tracker(RemoteConfigClient client, Engine engine, ConfigProvider context, SnapshotSource settings) {
        this.client = client;
        this.engine = engine;
        this.context = context;
        this.settings = settings;
    }

    /**
     * Fetches the metadata once; returns whether the request got an answer (or was skipped offline).
     */
    boolean fetch() {
        // The check and the set happen under one lock, so two callers, such as a foreground
        // callback and the scheduled refresh, cannot both start a request; the second one returns
        // false at once.
        synchronized (this) {
            if (pending) {
                return false;
            }
            pending = true;
        }
        AppLog.verbose(TAG, "fetching metadata");
        AtomicBoolean success = new AtomicBoolean(false);
        String url = client.settings.getMetadataUrl();
        // Without a metadata URL no request is made, but finishRequest still clears pending and
        // schedules the next attempt, so polling continues.
        if (url == null) {
            finishRequest();
            return false;
        }
        // The result is whatever the callback has put in the flag by the time fetchConfig returns.
        client.fetchConfig(url, TAG, new UploadCallback(this, success, url));
        return success.get();
    }

    /**
     * Parses the response and queues the new state with the urls hash and the ETag header; when
     * parsing throws, nothing is queued, the error is logged and it is reported as JSON_ERROR.
     */
    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        try {
            engine.queueEventAsync(ExperimentStateSource.fromJson(response, context), urlsHash, connection.getHeaderField("ETag"), false);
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

    /**
     * Clears pending, cancels any earlier scheduled fetch without interrupting it, and schedules
     * the next one unless the engine has shut down.
     */
    synchronized void finishRequest() {
        pending = false;
        if (refresh != null) {
            refresh.cancel(false);
        }
        // Example: a configured interval of 60000 gives the next fetch one minute later; a null
        // interval falls back to the default config's interval.
        Long interval = settings.getConfig().getRefreshInterval();
        if (!engine.shutdown) {
            refresh = ExecutorHolder.scheduler.schedule(this::fetch,
                    interval != null ? interval : RemoteConfig.DEFAULT.getRefreshInterval(), TimeUnit.MILLISECONDS);
        }
    }

    /** The app came to the foreground: fetch off the calling thread. */
    @Override
    public void onStarted(Activity activity) {
        ExecutorHolder.shared.execute(this::fetch);
    }

    /** The app came back to the foreground. */
    @Override
    public void onResumed(Activity activity) {
        // Resuming triggers the same fetch as starting; the pending flag collapses overlapping
        // calls into one request.
        onStarted(activity);
    }

    /**
     * Pausing does nothing; the scheduled refresh keeps running.
     */
    @Override
    public void onPaused() {
    }
}
