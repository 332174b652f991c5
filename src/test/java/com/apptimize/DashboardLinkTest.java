package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

/** The live dashboard link, against the stand-in dashboard (stubs/server) on a port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class DashboardLinkTest {
    private static final String KEY = "test-key";
    private DashboardServer dashboard;

    @Before
    public void reset() {
        Apptimize.activeInstance = null;
        ContextLookupTask.instance = null; // the app's activity tracker belongs to the last test's app
    }

    @After
    public void stop() throws Exception {
        if (Apptimize.activeInstance != null) {
            // Shut down so its connection does not keep running into the next test.
            Apptimize.activeInstance.getConfigStore().shutdown();
        }
        if (dashboard != null) {
            dashboard.stop(1000);
        }
    }

    @Test
    public void connectsWithAHandshakeAndSendsRecordedEvents() throws Exception {
        startLinkedApp(startDashboard(0));
        // The first message that has a type field must be the hello handshake carrying the app
        // key.
        JSONObject hello = awaitMessage("type");
        assertEquals("hello", hello.getString("type"));
        assertEquals(KEY, hello.getString("appKey"));

        try {
            Apptimize.activeInstance.recordEventWithProperties("checkout", EventType.ALWAYS_INCLUDED,
                    Collections.<String, Object>singletonMap("cart", "full"));
        } catch (NullPointerException e) {
            // thrown after the event has gone out: VersionedStore's metric logger is missing (hidden method names)
        }
        // the event's keys are hidden (""), so only its properties survive the JSON
        assertEquals("full", awaitMessage("cart", "", "").getString("cart"));
    }

    @Test
    public void layoutRequestSendsTheViewTreeAndAScreenshot() throws Exception {
        startLinkedApp(startDashboard(0));
        awaitMessage("type");
        // what ConfigStore.handleMessage calls for the layout command (its name is hidden)
        Apptimize.activeInstance.getConfigStore().listener.onConfigUpdated(new JSONObject());
        // ConfigStore.send wraps each message under its hidden key ("")
        JSONObject layout = awaitMessage("views", "");
        // The layout message names the foreground activity, which is the plain Activity built in
        // startLinkedApp, and lists at least one view.
        assertEquals("layout", layout.getString("type"));
        assertEquals(Activity.class.getName(), layout.getString("activity"));
        assertTrue(layout.getJSONArray("views").length() > 0);
        assertTrue(awaitMessage("data", "").getString("data").startsWith("iVBOR")); // a PNG
    }

    @Test
    public void namedCommandDropsTheLinkAndItReconnects() throws Exception {
        startLinkedApp(startDashboard(0));
        awaitMessage("type");
        // a command whose name is under ConfigStore's hidden key matches no branch: the link is reset
        dashboard.command("{\"\":\"preview\"}");
        // A new hello after the command shows the link was dropped and opened again.
        assertEquals("hello", awaitMessage("type").getString("type"));
    }

    @Test
    public void refusedConnectionLeavesTheAppRunningAndRetries() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket leaves that port
        // with nothing listening, so the library's first connection attempt is refused.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        startLinkedApp(port);
        // The app must come up even though the dashboard cannot be reached.
        assertNotNull(Apptimize.activeInstance);
        startDashboard(port);
        // The hello arrives only if the library keeps retrying until the server starts on the same
        // port.
        assertEquals("hello", awaitMessage("type").getString("type"));
    }

    private int startDashboard(int port) throws Exception {
        dashboard = new DashboardServer(new InetSocketAddress("127.0.0.1", port), System.out);
        // With port 0 the server takes a free port; the port open() returns is the one the app is
        // linked to.
        return dashboard.open();
    }

    /** Starts the library as initializeInstance does, with the stand-in's address as the dashboard setting. */
    private static Activity startLinkedApp(int port) throws Exception {
        Application app = TestSupport.debugApp();
        Apptimize.setup(app, KEY);
        // Empty properties leave every client and snapshot setting unset.
        Properties none = new Properties();
        Properties settings = new Properties();
        settings.setProperty("", "ws://127.0.0.1:" + port); // the dashboard setting's key is hidden ("")
        RemoteConfigClient client = new RemoteConfigClient(Apptimize.createClientSettings(none), new SecureRandom(),
                new AppInfo(ContextHelper.getDeviceModel(), ContextHelper.getSdkVersion()), KEY, Apptimize.runtime,
                Apptimize.connectivity);
        Apptimize.initializeInstance(app, KEY, app.getPackageName(), client, new UserManager(null),
                new ApptimizeListeners(), settings,
                new SnapshotSource(Apptimize.runtime, PropertyReader.readSnapshotSettings(none)));
        // A started activity gives the library a foreground activity to describe; idling then runs
        // the main-thread work the start queued.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The object inside the next message the dashboard receives that holds the key at the end of the path,
     * running main-thread work meanwhile.
     */
    private JSONObject awaitMessage(String key, String... path) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs pending main-looper tasks before each 100 ms poll so main-thread sends can
            // reach the socket.
            ShadowLooper.idleMainLooper();
            String text = dashboard.received.poll(100, TimeUnit.MILLISECONDS);
            JSONObject message = text == null ? null : new JSONObject(text);
            // Walks the path one object at a time; a missing step yields null, and the message is
            // skipped.
            for (int i = 0; i < path.length && message != null; i++) {
                message = message.optJSONObject(path[i]);
            }
            // A message that does not match is discarded, not requeued, so earlier messages of
            // other shapes are passed over.
            if (message != null && message.has(key)) {
                return message;
            }
        }
        throw new AssertionError("no message with \"" + key + "\" reached the dashboard");
    }
}
