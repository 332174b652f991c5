/*
 * Tests the metadata fetch path from answer to engine and store. A document handed to the setup's
 * fetch callback becomes the engine's current snapshot and is persisted, so a fresh StateTracker
 * over the same store reads it back. Cancelled, failed, offline and malformed answers must leave
 * that snapshot untouched. Each test calls Apptimize.setup first, then pushes documents with serve
 * and waits for them with kept. The timing test instead counts Tracker's "fetching metadata" log
 * lines to see fetches at start, at foreground and after a shortened refresh interval.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

/** The published metadata: served, kept, refused, and fetched at start, foreground and refresh interval. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTest {
    // One experiment (test 100) whose variant B sets the double variable "price" to 2.5
    static final String DOC = "{'version':1,'experiments':[{'id':10,'name':'exp','variants':[{'id':100,'variantId':7,"
            + "'variantName':'B','changes':[{'kind':'variable','name':'price','type':'double','value':2.5}]}]}]}";

    /**
     * Clears the static core and lookup task so each setup builds its own instance, and resets the
     * debug flag that the timing test turns on.
     */
    @Before
    public void reset() {
        Apptimize.activeInstance = null;
        ContextLookupTask.instance = null;
        Config.DEBUG = false;
    }

    @After
    public void tearDown() {
        Config.DEBUG = false;
        // The running core is torn down before the reference is dropped, so its work does not
        // carry into the next test.
        if (Apptimize.activeInstance != null) {
            Apptimize.activeInstance.tearDown();
        }
        Apptimize.activeInstance = null;
    }

    /**
     * Builds a connection that never touches the network. Only getHeaderField matters: it gives
     * the etag for "ETag" and null for any other header, and the kept snapshot's value is later
     * asserted to equal that etag.
     */
    static HttpURLConnection answer(final String etag) throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public String getHeaderField(String name) { return "ETag".equals(name) ? etag : null; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }

    // Hands a 200 answer to the setup's fetch callback, as RemoteConfigClient does
    static void serve(String json, String etag) throws Exception {
        // Each call makes a new callback with a fresh flag but the shared metadataTracker, so
        // every served document reaches the same tracker that setup's own fetch uses.
        new UploadCallback(Apptimize.metadataTracker, new AtomicBoolean(), "url").onConnected(new JSONObject(json), answer(etag));
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), until the engine holds a state, then waits
     * 100 ms more so a late apply of a newer document would still show. It returns whatever is
     * current, which is null if nothing arrived.
     */
    static StateSnapshot kept() throws Exception {
        Engine engine = Apptimize.activeInstance.getEngine();
        for (int i = 0; i < 100 && engine.getCurrentState() == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return engine.getCurrentState();
    }

    @Test
    public void servedDocumentIsKeptForTheNextStart() throws Exception {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        serve(DOC, "e1");
        StateSnapshot handle = kept();
        assertEquals("e1", handle.getValue());
        // Variant entries are looked up by the variant's id 100, not by its variantId 7.
        ExperimentVariant variant = ((ExperimentStateSource) handle.getConfig()).getVariantEntry(100);
        assertEquals("B", variant.getVariantName());
        assertEquals(2.5, ((VariableValue) variant.getEvents().get(0)).getValue());
        // what the next start reads from the store before its own fetch
        StateSnapshot stored = new StateTracker(new StoreProvider(TestSupport.debugApp(), "apptimize"), Apptimize.runtime, false).getStored();
        // Version 1 comes from the document's 'version':1.
        assertEquals(Long.valueOf(1), stored.getVersion());
        assertEquals("B", ((ExperimentStateSource) stored.getConfig()).getVariantEntry(100).getVariantName());
    }

    @Test
    public void answersWithoutADocumentKeepTheState() throws Exception {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        serve(DOC, "e1");
        StateSnapshot handle = kept();
        // A cancelled fetch carries no document, and the state must survive it.
        new UploadCallback(Apptimize.metadataTracker, new AtomicBoolean(), "url").onCancel();
        // Binds a free local port that nothing serves, so the client's request fails; the socket
        // is closed when the block ends.
        try (ServerSocket port = new ServerSocket(0)) {
            RemoteConfigClient client = new RemoteConfigClient(new ClientSettings("http://127.0.0.1:" + port.getLocalPort(),
                    null, null, null, null), new SecureRandom(), new AppInfo("device", "1"), "test-key", Apptimize.runtime,
                    Apptimize.connectivity);
            Tracker tracker = new Tracker(client, Apptimize.activeInstance.getEngine(), Apptimize.runtime,
                    new SnapshotSource(Apptimize.runtime, null));
            // fetch reports false for a failed request, but true when offline, because no request
            // is made at all.
            assertFalse("the request fails", tracker.fetch());
            Apptimize.connectivity.setOffline(true);
            assertTrue("offline: skipped without a request", tracker.fetch());
        } finally {
            // Connectivity is a shared static, so offline mode is undone even if an assertion
            // throws.
            Apptimize.connectivity.setOffline(false);
        }
        // The very same snapshot object must still be current, not merely an equal one.
        assertSame(handle, kept());
    }

    @Test
    public void servedDocumentIsAppliedAndAMalformedOneLeavesIt() throws Exception {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        TestSupport.singleProcess(Apptimize.activeInstance.getEngine());
        serve(DOC, "e1");
        StateSnapshot handle = kept();
        // 2.5 comes from variant B's change; the default 1.0 would show if the document had not
        // been applied.
        assertEquals(2.5, Apptimize.getDouble("price", 1.0), 0);
        // The parser must refuse each of these: one without a version, one with a negative weight,
        // and one whose only experiment has no variants.
        String[] malformed = {
                DOC.replace("'version':1,", ""),
                DOC.replace("'variantId':7", "'variantId':7,'weight':-1"),
                "{'version':2,'experiments':[{'id':10,'name':'exp','variants':[]}]}",
        };
        for (String json : malformed) {
            try {
                ExperimentStateSource.fromJson(new JSONObject(json), Apptimize.runtime);
                fail("accepted " + json);
            } catch (StateParseException expected) {
            }
            // Each refused document is also served. Where 'version':1 appears it becomes 3, so
            // that document does not share the kept version.
            serve(json.replace("'version':1", "'version':3"), "e2");
        }
        assertSame(handle, kept());
        assertEquals(2.5, Apptimize.getDouble("price", 1.0), 0);
    }

    @Test
    public void fetchRunsAtStartForegroundAndRefreshInterval() throws Exception {
        // Set before setup so that the log lines counted by waitForFetches are written from the
        // first fetch on.
        Config.DEBUG = true;
        ShadowLog.clear();
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        waitForFetches(1);
        // Starting an activity brings the app to the foreground, which must trigger the second
        // fetch.
        Robolectric.buildActivity(Activity.class).setup();
        waitForFetches(2);
        RemoteConfig d = RemoteConfig.DEFAULT;
        // A copy of the defaults that differs only in refreshInterval, which is 200.
        RemoteConfig everySecond = new RemoteConfig(d.minUploadInterval, d.maxCacheAge, d.retryInterval, 200L,
                d.eventNames, d.sessionNames, d.blockNames, d.dataNames, d.attributes, d.enabledFeatures);
        // A separate tracker whose snapshot source carries the short-interval config. A count of
        // four within the wait can only be reached if fetches repeat once this config is in place.
        new Tracker(new RemoteConfigClient(new ClientSettings(null, null, null, null, null), new SecureRandom(), null,
                "test-key", Apptimize.runtime, Apptimize.connectivity), Apptimize.activeInstance.getEngine(),
                Apptimize.runtime, new SnapshotSource(Apptimize.runtime, everySecond)).fetch();
        waitForFetches(4);
    }

    @Test
    public void configsDifferingInSessionNamesOrEnabledFeaturesDiffer() {
        RemoteConfig d = RemoteConfig.DEFAULT;
        // Each copy differs from the defaults in one list only, so equals has to compare
        // sessionNames and enabledFeatures.
        assertNotEquals(d, new RemoteConfig(d.minUploadInterval, d.maxCacheAge, d.retryInterval, d.refreshInterval,
                d.eventNames, Arrays.asList("s"), d.blockNames, d.dataNames, d.attributes, d.enabledFeatures));
        assertNotEquals(d, new RemoteConfig(d.minUploadInterval, d.maxCacheAge, d.retryInterval, d.refreshInterval,
                d.eventNames, d.sessionNames, d.blockNames, d.dataNames, d.attributes, Arrays.asList("f")));
    }

    /**
     * Polls up to 150 times, 20 ms apart (about 3 s), idling the main looper each round so posted
     * fetch work can run. ShadowLog keeps the whole log, so the count is rebuilt from zero each
     * round from Tracker-tagged lines that read exactly "fetching metadata". The assertion reports
     * the last count: for example, "2 < 4" if only the start and foreground fetches appeared.
     */
    private static void waitForFetches(int count) throws Exception {
        int seen = 0;
        for (int i = 0; i < 150 && seen < count; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            seen = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.class.getSimpleName())) {
                seen += "fetching metadata".equals(item.msg) ? 1 : 0;
            }
        }
        assertTrue("metadata fetches: " + seen + " < " + count, seen >= count);
    }
}
