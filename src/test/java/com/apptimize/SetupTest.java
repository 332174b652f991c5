package com.apptimize;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    static android.content.pm.ActivityInfo activityInfo(Application app) {
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = android.app.Activity.class.getName();
        info.processName = app.getPackageName();
        return info;
    }

    @Test
    public void setupCreatesTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(activityInfo(app));
        Apptimize.setup(app, "test-key");
        assertNotNull(Apptimize.activeInstance);
        System.out.println("userId=" + Apptimize.getUserId());
        System.out.println("double=" + Apptimize.getDouble("x", 2.5));
    }
}
