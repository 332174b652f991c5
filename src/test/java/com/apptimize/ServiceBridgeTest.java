/*
 * Tests the cross-process bridge. When the process name is not the package's own, ConfigProvider
 * gives a non-local FeatureFlags router, and ServiceBridge carries requests through
 * ApptimizeService's binder to the main process. State counts its load, save and commit calls and
 * reports a settable checksum, so a test can see which lifecycle steps the other side ran.
 * Robolectric stands in for binding: the service's binder is registered for its component, and
 * remoteRouter switches the process name only while it builds a router.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceBridgeTest {
    /** A component mirrored across processes, as the stores are once their proxies are built. */
    static final class State implements Lifecycle {
        /**
         * The counters are volatile because the test's polling loops read them while the bridge
         * may write them from another thread.
         */
        volatile long sum;
        volatile int loads;
        volatile int saves;
        volatile int commits;

        public long checksum() {
            return sum;
        }

        public void load() {
            loads++;
        }

        public void save() {
            saves++;
        }

        public void commit() {
            commits++;
        }
    }

    private Application app;

    @Before
    public void reset() {
        // runtime is cleared too, so setup and the main router are built anew in each test.
        Apptimize.activeInstance = null;
        Apptimize.runtime = null;
        app = TestSupport.debugApp();
    }

    // the router of a second process of the app
    private FeatureFlags remoteRouter() {
        // The ":remote" suffix makes ConfigProvider build a router for a second process, as the
        // isLocal assertions show. The finally block restores the name so later setups run as the
        // main process.
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        try {
            return new ConfigProvider(app, true).getConfig();
        } finally {
            ShadowApplication.setProcessName(app.getPackageName());
        }
    }

    @Test
    public void aSecondProcessFlushesTheMainProcessStateThroughTheService() throws Exception {
        // Declares an activity in the ":remote" process, so the app's package info lists a second
        // process before setup.
        ActivityInfo remote = new ActivityInfo();
        remote.packageName = app.getPackageName();
        remote.name = Activity.class.getName() + "2";
        remote.processName = app.getPackageName() + ":remote";
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        Apptimize.setup(app, "test-key");
        FeatureFlags main = Apptimize.runtime.getConfig();
        assertTrue(main.isLocal());
        State state = new State();
        // State is built on the main router, so it is the instance the service acts on when the
        // remote side asks for a flush.
        new LoggerBuilder(state).build(main);

        Intent intent = new Intent(app, ApptimizeService.class);
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(intent);
        // Any bindService call for this component now receives the real service binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);

        FeatureFlags router = remoteRouter();
        assertFalse(router.isLocal());
        ServiceBridge client = new ServiceBridge(router, app, new ErrorReporter());
        final AtomicInteger starts = new AtomicInteger();
        final AtomicInteger stops = new AtomicInteger();
        client.setListener(new StartStopListener() {
            public void onStart() {
                starts.incrementAndGet();
            }

            public void onStop() {
                stops.incrementAndGet();
            }
        });
        // The loop waits up to 5 s for the commit and idles the main looper on each pass so work
        // posted there runs.
        client.requestFlush();
        for (long end = System.currentTimeMillis() + 5000; state.commits == 0 && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One flush must give exactly one save and one commit, and one onStart.
        assertEquals(1, state.saves);
        assertEquals(1, state.commits);
        assertEquals(1, starts.get());

        // close must fire onStop once and clear the bridge's remote messenger.
        client.close();
        for (long end = System.currentTimeMillis() + 5000; stops.get() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(1, stops.get());
        assertNull(client.remote);
    }

    @Test
    public void aChecksumThatStillDiffersIsReportedAsMismatch() {
        // Only a router is built here and no service is bound; the check runs directly in this
        // thread.
        FeatureFlags router = remoteRouter();
        State state = new State();
        state.sum = 7;
        new LoggerBuilder(state).build(router);
        final List<Map<String, Object>> reported = new ArrayList<Map<String, Object>>();
        ErrorReporter reporter = new ErrorReporter() {
            @Override
            public void recordEvent(ErrorCode code, Map<String, Object> event) {
                assertEquals(ErrorCode.MISMATCH, code);
                reported.add(event);
            }
        };
        ServiceBridge bridge = new ServiceBridge(router, app, reporter);

        // A received checksum of 7 equals State's own sum, so nothing is reported.
        new DelayedCheckTask(bridge, State.class.getName(), 7, 5).run();
        assertTrue(reported.isEmpty());
        // A received 9 differs. After both runs State has loaded twice, and the single MISMATCH
        // event is an ActionRequestParams holding the provider name, the received 9 as msgChecksum
        // and State's 7 as myChecksum.
        new DelayedCheckTask(bridge, State.class.getName(), 9, 5).run();
        assertEquals(2, state.loads);
        assertEquals(1, reported.size());
        ActionRequestParams params = (ActionRequestParams) reported.get(0);
        assertEquals(State.class.getName(), params.providerName);
        assertEquals(9, params.msgChecksum);
        assertEquals(7, params.myChecksum);
    }

    @Test
    public void aFailedPidRegistrationDoesNotBlockTheNextSend() throws Exception {
        ServiceBridge bridge = new ServiceBridge(remoteRouter(), app, new ErrorReporter());
        // Connects the bridge to a messenger whose every send throws RemoteException.
        bridge.connection.onServiceConnected(null, new IMessenger.Stub() {
            public void send(Message msg) throws RemoteException {
                throw new RemoteException();
            }
        });
        // sendWithRetry runs on a daemon thread so that a hang cannot keep the JVM alive. After a
        // 5 s join the thread must have ended, so failing sends must not make it wait forever.
        Thread sender = new Thread(() -> bridge.sendWithRetry(Message.obtain()));
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive());
    }
}
