/*
 * Builds the setup options, records a user attribute and a test-run listener, then sets the
 * library up when the process starts.
 */
package com.apptimize.example;

import android.app.Application;
import android.util.Log;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

/** The app sets the library up once, when its process starts. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApptimizeOptions options = new ApptimizeOptions();
        options.setUpdateMetaDataTimeout(500L);
        options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        // This runs before setup, so the attribute and the listener are held as pending and handed
        // to the instance that setup creates.
        Apptimize.setUserAttribute("plan", "trial");
        Apptimize.setOnTestRunListener((info, firstRun) -> Log.i("ExampleApp", "test run: " + info.getTestName()));
        Apptimize.setup(this, "example-app-key", options);
    }
}
