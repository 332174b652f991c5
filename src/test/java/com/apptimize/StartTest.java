/*
 * Tests the start-up API against a real setup. It checks that calls reach the engine, that an
 * empty or null app key is refused, and that setup blocks for the metadata timeout. It also checks
 * that reinitialize replaces the core but keeps the key and user, that a device disabled by the
 * kill switch turns every call into a logged no-op, and that stopping the last activity reports
 * the app as paused. reset clears static state shared across tests before each one.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void reset() throws Exception {
        // Storage's file lock is the files directory itself (hidden name ""): after a setup every
        // Storage call fails, so each test starts with a fresh Storage
        Field storage = Storage.class.getDeclaredField("instance");
        // The instance field is private, so it is cleared by reflection.
        storage.setAccessible(true);
        storage.set(null, null);
        app = TestSupport.debugApp();
        Apptimize.activeInstance = null;
        // A CountDownLatch cannot be reset, so each test gets a new one in place of one an earlier
        // setup may have counted down.
        Apptimize.metadataLatch = new CountDownLatch(1);
        Apptimize.experimentVariationMethods.clear();
        // Verbose logging lets the kill-switch test count the verbose line each refused call
        // writes.
        AppLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    @Test
    public void setupRunsTheCallsThroughTheEngine() {
        Apptimize.setup(app, "test-key");
        ApptimizeCore core = Apptimize.activeInstance;
        Engine engine = core.getEngine();
        assertNotNull(engine.getUserId());
        assertEquals(engine.getUserId(), Apptimize.getUserId());
        assertNotNull(Apptimize.getTestInfo());
        // No document has been applied, so the default 1.5 comes back.
        assertEquals(1.5, Apptimize.getDouble("price", 1.5), 0);
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", core.getValue("plan"));
        boolean[] ran = {false};
        // With no experiment named "colour", runTest falls back to baseline.
        Apptimize.runTest("colour", new ApptimizeTest() {
            public void baseline() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);
        Apptimize.setVariationMethod("colour", "red");
        assertEquals("red", Apptimize.experimentVariationMethods.get("colour"));
    }

    @Test
    public void aStartWithoutAppKeyIsRefused() {
        Apptimize.setup(app, "test-key");
        ApptimizeCore core = Apptimize.activeInstance;
        // An empty key leaves the running core in place.
        Apptimize.setup(app, "");
        assertSame(core, Apptimize.activeInstance);
        Apptimize.activeInstance = null;
        // With no core, neither an empty nor a null key creates one.
        Apptimize.setup(app, "");
        Apptimize.setup(app, null);
        assertNull(Apptimize.activeInstance);
    }

    @Test
    public void setupWaitsForTheMetadataUpToTheTimeout() {
        ApptimizeOptions options = new ApptimizeOptions();
        // No metadata arrives in this test, so setup has to spend the whole 400 ms wait; the 10 s
        // bound only catches a setup that hangs.
        options.setUpdateMetaDataTimeout(400L);
        long start = System.currentTimeMillis();
        Apptimize.setup(app, "test-key", options);
        long waited = System.currentTimeMillis() - start;
        assertNotNull(Apptimize.activeInstance);
        assertTrue("waited " + waited, waited >= 400 && waited < 10000);
    }

    @Test
    public void reinitializeAndOfflineMode() throws Exception {
        Apptimize.setup(app, "test-key");
        ApptimizeCore old = Apptimize.activeInstance;
        String userId = Apptimize.getUserId();
        // The old engine is shut down and a new core takes over with the same key and user id.
        Apptimize.reinitialize();
        assertTrue(old.getEngine().shutdown);
        assertNotSame(old, Apptimize.activeInstance);
        assertFalse(Apptimize.activeInstance.getEngine().shutdown);
        assertEquals("test-key", Apptimize.activeInstance.getAppKey());
        assertEquals(userId, Apptimize.getUserId());

        assertFalse(Apptimize.connectivity.isOffline());
        // Offline mode is applied asynchronously, hence the poll of up to 2 s.
        Apptimize.setOffline(true);
        for (int i = 0; i < 100 && !Apptimize.connectivity.isOffline(); i++) {
            Thread.sleep(20);
        }
        assertTrue(Apptimize.connectivity.isOffline());
    }

    @Test
    public void aDeviceTheKillSwitchDisabledStaysDisabled() throws Exception {
        Apptimize.setup(app, "test-key");
        ApptimizeCore core = Apptimize.activeInstance;
        // The served config lists this device's id, and the engine shuts down at once.
        Apptimize.cache.applyServerConfig(new JSONObject().put("", new JSONArray().put(DeviceIds.getDeviceId())));
        assertTrue(core.getEngine().shutdown);
        // A later config without the id does not lift the disable.
        Apptimize.cache.applyServerConfig(new JSONObject());
        assertTrue(Apptimize.cache.isDisabled());

        // every call is stopped by its task, with one log line naming this device
        ShadowLog.clear();
        // Seven calls follow, and each must log one verbose line naming the device. Values come
        // back as the given default or null.
        assertEquals(2.5, Apptimize.getDouble("price", 2.5), 0);
        assertNull(Apptimize.getTestInfo());
        assertNull(Apptimize.getUserId());
        Apptimize.setVariationMethod("colour", "red");
        Apptimize.trackVariant(7L);
        Apptimize.sendTrackingData();
        Apptimize.updateMetadata();
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused += item.type == Log.VERBOSE && item.msg.contains(DeviceIds.getDeviceId()) ? 1 : 0;
        }
        assertEquals(7, refused);
        // The refused setVariationMethod records nothing.
        assertTrue(Apptimize.experimentVariationMethods.isEmpty());
    }

    @Test
    public void theLastActivityStoppingPutsTheAppInTheBackground() {
        // wired as Apptimize.initializeInstance wires it
        ContextLookupTask.instance = null;
        // Built by hand with a null third argument; only its listener calls are checked.
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(ActivityTracker.get(app), new ConfigProvider(app, false), null);
        AtomicInteger paused = new AtomicInteger();
        tracker.addListener(new LifecycleListener() {
            public void onStarted(Activity activity) {
            }

            public void onResumed(Activity activity) {
            }

            public void onPaused() {
                paused.incrementAndGet();
            }
        });
        // setup resumes the activity, and pause then stop must produce exactly one onPaused.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(1, paused.get());
    }
}
