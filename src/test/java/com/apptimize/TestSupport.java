/*
 * Gives tests a Robolectric application that the library takes for a debuggable app with one
 * activity in the package's own process. It also rewires an already built Engine's private fields
 * by reflection, so replication calls reach a logger that drops them. Tests call debugApp before
 * Apptimize.setup, then singleProcess on the engine that setup built; singleProcess works through
 * field.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import org.robolectric.Shadows;

/** The app a test runs the library in: a debug build with one activity in its main process. */
final class TestSupport {
    private TestSupport() {
    }

    static Application debugApp() {
        Application app = RuntimeEnvironment.getApplication();
        // OR-ing in the flag leaves the other flags intact, so calling debugApp again (as
        // VisualChangeTest's setUp does) changes nothing further.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = Activity.class.getName();
        info.processName = app.getPackageName();
        // Registered with Robolectric's shadow package manager, so lookups for this package see
        // one activity whose process name is the package name, that is, the main process.
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return app;
    }

    /**
     * The replication proxies of ConfigSyncManager, FeatureToggleStore and VersionedStore are bound to methods
     * whose names are hidden (empty), so they are never built and every applied document ends in a
     * NullPointerException. Sets proxies that replicate nowhere, as a one-process app needs.
     */
    static Engine singleProcess(Engine engine) throws Exception {
        // Both methods ignore their arguments, so every event and flush sent through this logger
        // is dropped.
        EventLogger none = new EventLogger() {
            public void invoke(String alias, long checksum, Object... args) {
            }

            public void flush(long checksum) {
            }
        };
        // A null value only reads the field, so this fetches the engine's config sync object for
        // the next line to patch.
        Object sync = field(engine, "configSync", null);
        field(sync, "bridge", none);
        field(field(engine, "featureFlags", null), "bridge", none);
        Object metrics = field(engine, "metricsRecorder", null);
        field(metrics, "bridge", none);
        // The remote side is a LogWrapper over a SessionInfo built on this same metrics recorder
        // with an empty map, and it also ends in the dropping logger.
        field(metrics, "remote", new LogWrapper(new SessionInfo(metrics, new HashMap<>()), none));
        return engine;
    }

    // Sets a private field (when value is not null) and returns its value.
    static Object field(Object owner, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass is
        // not found and NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }
}
