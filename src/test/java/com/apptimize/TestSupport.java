package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app a test runs the library in: a debug build with one activity in its main process. */
final class TestSupport {
    private TestSupport() {
    }

    static Application debugApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = Activity.class.getName();
        info.processName = app.getPackageName();
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return app;
    }
}
