/*
 * Boots the example app inside a Robolectric test, prints which engine class and app key the
 * library was set up with, then opens the example screen and prints the text it built from the
 * library's calls. The application is created before the activity, so setup has already run by the
 * time the screen queries the library.
 */
package com.apptimize;

import android.app.Application;
import android.app.Instrumentation;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apptimize.example.ExampleActivity;
import com.apptimize.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the example app on a Robolectric device and prints what the library did in it. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // the device runs a debug build of the app; its process starts with the app's Application
        Application device = TestSupport.debugApp();
        Application app = Instrumentation.newApplication(ExampleApp.class, device.getBaseContext());
        // newApplication only instantiates and attaches the Application, so onCreate is called by
        // hand to run the app's setup.
        app.onCreate();
        System.out.println("set up: engine " + Apptimize.activeInstance.getEngine().getClass().getName()
                + ", app key " + Apptimize.activeInstance.getAppKey());

        // then the app's screen opens
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the TextView that the activity passed to
        // setContentView, so the cast holds.
        System.out.print(((TextView) content.getChildAt(0)).getText());
    }
}
