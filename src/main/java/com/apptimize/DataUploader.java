/*
 * Schedules and sends uploads of pending events and metrics. Lifecycle callbacks and
 * scheduleUpload set a one-shot timer on the shared scheduler. When the timer fires, run moves
 * onto the config thread and calls Engine.sendPendingData, which calls back into upload to build
 * the JSON body and POST it. All scheduling state (engine, scheduled, lastUpload, stopped) is
 * guarded by this object's lock. Nothing clears stopped, so stop is final.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader of the engine's pending events and metrics. An upload is scheduled after changes, at
 * most once per the server's minimum upload interval, runs at once when the app goes to the
 * background or when asked, and is retried after the retry interval when it fails. The upload
 * itself is Engine.sendPendingData on the SDK state thread, which POSTs through {@link #upload(List, StateSnapshot,
 * Snapshot, Map, Map, long, List, ExperimentState)}.
 */
class DataUploader implements EventTracker, LifecycleListener, Runnable {
    static final String TAG = DataUploader.class.getSimpleName();

    private final RemoteConfigClient client;
    private final SnapshotSource settingsSource;
    private final ConfigProvider provider;
    /**
     * Null until setEngine; run and trackVariant do nothing while it is null.
     */
    private Engine engine;
    /**
     * The pending timer, or null; at most one is kept, because schedule cancels the previous one.
     */
    private ScheduledFuture<?> scheduled;
    /**
     * Time of the last accepted upload by the provider's clock; zero until then.
     */
    private long lastUpload = 0L;
    private boolean stopped = false;

    DataUploader(RemoteConfigClient client, SnapshotSource settingsSource, ConfigProvider provider) {
        this.client = client;
        this.settingsSource = settingsSource;
        this.provider = provider;
    }

    synchronized void setEngine(Engine engine) {
        this.engine = engine;
    }

    /** Uploads now. */
    synchronized void uploadNow() {
        schedule(0L);
    }

    /** Schedules an upload after a change, no sooner than the upload interval after the last one. */
    synchronized void scheduleUpload() {
        // A timer that is already pending is left alone, so repeated changes don't push the upload
        // later.
        if (stopped || scheduled != null) {
            return;
        }
        Long interval = settingsSource.getConfig().getMinUploadInterval();
        if (interval == null) {
            interval = RemoteConfig.DEFAULT.getMinUploadInterval();
        }
        // Example: last upload at 100000, interval 60000 and now 130000 give a delay of 30000 ms;
        // once now passes 160000 the delay clamps to 0.
        schedule(Math.max(0L, lastUpload + interval - provider.getClock().nowMillis()));
    }

    /** Stops uploading. */
    synchronized void stop() {
        stopped = true;
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    /**
     * Every caller holds this object's lock; any pending timer is replaced, so uploadNow overrides
     * a later scheduled upload.
     */
    private void schedule(long delay) {
        if (stopped) {
            return;
        }
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        scheduled = ExecutorHolder.scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        // On the scheduler thread the task is only handed to the config thread, so the upload
        // itself always runs there.
        if (!provider.getConfig().isCurrentThread()) {
            provider.getConfig().post(this);
            return;
        }
        Engine target;
        synchronized (this) {
            // Cleared before uploading so that a change during the upload can schedule the next
            // one.
            scheduled = null;
            target = stopped ? null : engine;
        }
        if (target != null) {
            // Called outside the lock, so the network request inside upload is not made while
            // holding it.
            target.sendPendingData();
        }
    }

    /**
     * POSTs the pending data to the upload URL of the client settings.
     *
     * @return the connection when the server accepted the upload, else null (the data is kept)
     */
    HttpURLConnection upload(List confirms, StateSnapshot state, Snapshot metrics, Map<String, Object> userData,
                        Map<String, Object> sessionData, long metricsVersion, List<JSONObject> events,
                        ExperimentState current) {
        JSONObject body = body(confirms, state, metrics, userData, sessionData, metricsVersion, events, current);
        if (body == null) {
            return null;
        }
        // A null response means the server did not accept the upload.
        HttpURLConnection response = client.requestConnection(client.settings.getUploadUrl(), body.toString());
        synchronized (this) {
            if (response != null) {
                lastUpload = provider.getClock().nowMillis();
            } else {
                Long retry = settingsSource.getConfig().getRetryInterval();
                if (retry == null) {
                    retry = RemoteConfig.DEFAULT.getRetryInterval();
                }
                // A failed request replaces any pending timer with a retry after the retry
                // interval, even if a sooner upload was scheduled.
                schedule(retry);
            }
        }
        return response;
    }

    /** The JSON body of an upload, or null when it cannot be built. */
    JSONObject body(List confirms, StateSnapshot state, Snapshot metrics, Map<String, Object> userData,
                    Map<String, Object> sessionData, long metricsVersion, List<JSONObject> events, ExperimentState current) {
        JSONObject body = new JSONObject();
        try {
            body.put("confirms", new JSONArray(confirms));
            body.put("stateVersion", state.getVersion());
            body.put("watchedTests", new JSONArray(state.getActiveIds()));
            body.put("metrics", metrics.serialize());
            body.put("metricsVersion", metricsVersion);
            body.put("user", new JSONObject(userData));
            body.put("session", new JSONObject(sessionData));
            body.put("events", new JSONArray(events));
            // liveTests is left out when there is no current experiment state.
            if (current != null) {
                body.put("liveTests", new JSONArray(current.getLiveExperiments()));
            }
        } catch (JSONException exception) {
            // Any JSONException aborts the whole body; upload then returns null without sending
            // anything and without scheduling a retry.
            AppLog.warning(TAG, "Cannot build the upload", exception);
            provider.getErrorReporter().logError(ErrorCode.JSON_ERROR, exception);
            return null;
        }
        return body;
    }

    @Override
    public void flush() {
        uploadNow();
    }

    @Override
    public void trackVariant(long variantId) {
        Engine target;
        synchronized (this) {
            // The engine is read under the lock but called outside it.
            target = engine;
        }
        if (target != null) {
            target.updateEnrollmentForTest(variantId);
        }
    }

    /** The app came to the foreground: upload what is pending in due time. */
    @Override
    public void onStarted(Activity activity) {
        scheduleUpload();
    }

    /** The app came back to the foreground: upload what is pending in due time. */
    @Override
    public void onResumed(Activity activity) {
        scheduleUpload();
    }

    /** The app went to the background: upload now. */
    @Override
    public void onPaused() {
        uploadNow();
    }
}
