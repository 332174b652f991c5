/*
 * Tests the event pipeline from the recording calls to the upload body. Each test sets up a fresh
 * library instance on a debug app and tears it down afterwards. stored polls the engine's pending
 * store because events reach it asynchronously, and ofKind selects events by their kind field. The
 * cases cover storing and uploading records, keeping them across a failed flush and a restart,
 * filtering by enabled kinds, one diagnostic per error code, and handing pending diagnostics to
 * the engine while another is logged.
 */
package com.apptimize;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Events from the facade to the upload: buffered, written to the local store every 2 s, kept until
 * an upload succeeds, filtered by the event kinds RemoteConfig enables.
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    private Application app;

    @Before
    public void setUp() {
        // Cleared so state left by an earlier test in the same JVM is not picked up.
        Apptimize.activeInstance = null;
        app = TestSupport.debugApp();
        Apptimize.setup(app, "test-key");
    }

    @After
    public void tearDown() {
        if (Apptimize.activeInstance != null) {
            Apptimize.activeInstance.tearDown();
            Apptimize.activeInstance = null;
        }
    }

    // Waits (at most 6 s) until the engine's store holds the given number of events of a kind; returns those.
    private static List<JSONObject> stored(Engine engine, String kind, int count) throws InterruptedException {
        // Polls every 100 ms until enough events are stored or 6 s pass; on timeout it returns the
        // smaller list, and the caller's assertion reports the shortfall.
        long deadline = System.currentTimeMillis() + 6000L;
        List<JSONObject> events = ofKind(engine.dataSink.getPendingEvents(), kind);
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100L);
            events = ofKind(engine.dataSink.getPendingEvents(), kind);
        }
        return events;
    }

    private static List<JSONObject> ofKind(List<JSONObject> events, String kind) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject event : events) {
            // An event without a kind field never matches a non-empty kind.
            if (kind.equals(event.optString("kind"))) {
                result.add(event);
            }
        }
        return result;
    }

    private static Map<String, Object> props(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    // The properties an EventRecord carries (its hidden keys collide: the properties are written last).
    private static JSONObject properties(JSONObject event) {
        return event.optJSONObject("");
    }

    @Test
    public void recordedEventsAreStoredAndGoIntoOneUpload() throws Exception {
        ApptimizeCore core = Apptimize.activeInstance;
        Engine engine = core.getEngine();
        // SEVENTH_FEATURE_SECONDARY and SEVENTH_FEATURE_TERTIARY are the kinds trackEvent does not count as metrics
        core.recordEventWithProperties("purchase", EventType.SEVENTH_FEATURE_SECONDARY, props("color", "red"));
        core.recordEventWithProperties("share", EventType.SEVENTH_FEATURE_TERTIARY, props("size", 3));

        // Both records are awaited together; their order in the store follows the recording order,
        // purchase then share.
        List<JSONObject> records = stored(engine, "RECORD", 2);
        assertEquals(2, records.size());
        assertEquals("red", properties(records.get(0)).getString("color"));
        assertEquals(3, properties(records.get(1)).getInt("size"));
        List<JSONObject> events = engine.dataSink.getPendingEvents();

        // A minimal config with one experiment, exp, whose confirmation the body is expected to
        // carry.
        JSONObject config = new JSONObject("{\"version\":1,\"experiments\":[{\"id\":5,\"name\":\"exp\","
                + "\"variants\":[{\"id\":50,\"experimentName\":\"exp\",\"variantId\":1}]}]}");
        StateSnapshot handle = new StateSnapshot("c", null, null, "1", "1", ExperimentStateSource.fromJson(config, Apptimize.runtime),
                new HashSet<Long>(), "d", true);
        // body builds the upload payload from the stored events without sending it.
        JSONObject body = engine.uploader.body(handle.getConfig().getTags(), handle, new Snapshot(),
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), 0L, events, null);
        JSONArray uploaded = body.getJSONArray("events");
        List<JSONObject> sent = new ArrayList<JSONObject>();
        for (int i = 0; i < uploaded.length(); i++) {
            sent.add(uploaded.getJSONObject(i));
        }
        // Compared as strings, so the records must come through the body unchanged.
        assertEquals(records.toString(), ofKind(sent, "RECORD").toString());
        assertEquals("exp", body.getJSONArray("confirms").getString(0));

        // the request fails before it is sent (hidden HTTP method): no connection, nothing is dropped
        assertNull(engine.uploader.upload(handle.getConfig().getTags(), handle, new Snapshot(),
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), 0L, events, null));
        // The store is unchanged: events leave it only when an upload succeeds.
        assertEquals(events.size(), engine.dataSink.getPendingEvents().size());
    }

    @Test
    public void storedEventsOutliveAFlushAndARestart() throws Exception {
        Apptimize.activeInstance.recordEventWithProperties("purchase", EventType.SEVENTH_FEATURE_SECONDARY, props("color", "red"));
        assertEquals(1, stored(Apptimize.activeInstance.getEngine(), "RECORD", 1).size());

        Apptimize.sendTrackingData();
        // Gives the flush time to finish; with no successful upload, the record must still be
        // stored.
        Thread.sleep(500L);
        assertEquals(1, ofKind(Apptimize.activeInstance.getEngine().dataSink.getPendingEvents(), "RECORD").size());

        // Tearing down and setting up again on the same app reloads the store, so the earlier
        // record comes back with its properties.
        Apptimize.activeInstance.tearDown();
        Apptimize.activeInstance = null;
        Apptimize.setup(app, "test-key");
        List<JSONObject> events = ofKind(Apptimize.activeInstance.getEngine().dataSink.getPendingEvents(), "RECORD");
        assertEquals(1, events.size());
        assertEquals("red", properties(events.get(0)).getString("color"));
    }

    @Test
    public void eventKindsRemoteConfigLeavesDisabledAreFiltered() throws Exception {
        final ApptimizeCore core = Apptimize.activeInstance;
        final Engine engine = core.getEngine();
        // before any RemoteConfig is applied every kind is kept, also at upload
        Map<String, Object> mixed = new java.util.HashMap<String, Object>();
        mixed.put("color", "red");
        mixed.put("apple", 1);
        core.recordEventWithProperties("purchase", EventType.SEVENTH_FEATURE_SECONDARY, mixed);
        List<JSONObject> before = stored(engine, "RECORD", 1);
        // With no RemoteConfig applied yet, filtering keeps both properties, color and apple.
        engine.filterEventProperties(before);
        assertEquals(2, properties(before.get(0)).length());

        // the default RemoteConfig enables no feature: only ALWAYS_INCLUDED stays
        Apptimize.runtime.getConfig().call(new Callable<Long>() {
            @Override
            public Long call() {
                // applyState is run through the runtime's config call with an empty Snapshot.
                engine.applyState(true, new Snapshot());
                return 0L;
            }
        });
        // Counts the diagnostics already stored so the wait below can target exactly one more.
        int diagnostics = ofKind(engine.dataSink.getPendingEvents(), "PROPERTIES").size();
        core.recordEventWithProperties("click", EventType.FOURTH_FEATURE_PRIMARY, props("x", 1));
        core.recordEventWithProperties("share", EventType.SEVENTH_FEATURE_TERTIARY, props("y", 2));
        Apptimize.runtime.getErrorReporter().logEvent(ErrorCode.MISMATCH);
        // The diagnostic is logged after both records, so waiting for it marks the point by which
        // those records would have been stored.
        stored(engine, "PROPERTIES", diagnostics + 1);
        List<JSONObject> events = engine.dataSink.getPendingEvents();
        // The one RECORD is the purchase recorded before the config was applied; click and share
        // were both dropped.
        assertEquals(1, ofKind(events, "RECORD").size());

        // at upload, a property whose first letter codes a disabled kind (c: SECOND_FEATURE) is dropped;
        // acknowledging the filtered events still removes them from the store
        engine.filterEventProperties(events);
        JSONObject record = ofKind(events, "RECORD").get(0);
        assertFalse(properties(record).has("color"));
        assertTrue(properties(record).has("apple"));
        engine.dataSink.dropReceived(events, null);
        // The count is 0: every pending event, diagnostics included, has been removed.
        assertEquals(0, engine.dataSink.getPendingEvents().size());
    }

    @Test
    public void diagnosticIsRecordedOncePerCode() throws Exception {
        ErrorReporter reporter = Apptimize.runtime.getErrorReporter();
        // Counted first so that only diagnostics logged in this test are compared.
        int diagnostics = ofKind(Apptimize.activeInstance.getEngine().dataSink.getPendingEvents(), "PROPERTIES").size();
        reporter.logEvent(ErrorCode.MISMATCH);
        // A second report of MISMATCH, this time with an exception, must not add another
        // diagnostic.
        reporter.logError(ErrorCode.MISMATCH, new IllegalStateException("again"));
        reporter.logEvent(ErrorCode.HOOK_ERROR);
        int mismatches = 0;
        int hookErrors = 0;
        // Waits for the two expected diagnostics, then counts each code's group among all the
        // stored ones.
        for (JSONObject event : stored(Apptimize.activeInstance.getEngine(), "PROPERTIES", diagnostics + 2)) {
            mismatches += "mismatch".equals(event.optString("group")) ? 1 : 0;
            hookErrors += "hook_error".equals(event.optString("group")) ? 1 : 0;
        }
        assertEquals(1, mismatches);
        assertEquals(1, hookErrors);
    }

    @Test
    public void handOverOfPendingEventsSurvivesAnEventRecordedMeanwhile() throws Exception {
        final Engine engine = Apptimize.activeInstance.getEngine();
        // A fresh reporter with no listener keeps its two events pending until setListener hands
        // them over.
        final ErrorReporter reporter = new ErrorReporter();
        reporter.logEvent(ErrorCode.MISMATCH);
        reporter.logEvent(ErrorCode.HOOK_ERROR);
        // The array slot carries any throwable out of the thread, since the lambda can only
        // capture effectively final variables.
        final Throwable[] failure = new Throwable[1];
        Thread handOver = new Thread(() -> {
            try {
                reporter.setListener(engine);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        // Holding the engine's monitor keeps the hand-over blocked while the main thread logs a
        // third event.
        synchronized (engine) {
            // the hand-over waits for the engine at its first pending event; another event comes meanwhile
            handOver.start();
            // Waits up to 100 × 50 ms, about 5 s, for the thread to block.
            for (int i = 0; i < 100 && handOver.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(50L);
            }
            assertEquals(Thread.State.BLOCKED, handOver.getState());
            // Logged while the hand-over is paused partway, so the pending events change under it.
            reporter.logEvent(ErrorCode.JSON_ERROR);
        }
        handOver.join(5000L);
        // The thread must have finished its hand-over without any throwable.
        assertNull(failure[0]);
    }
}
