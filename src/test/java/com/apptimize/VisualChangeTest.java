/*
 * Checks that served visual changes are applied to a live activity's views, reported once as an
 * experiment run and undone when the experiment goes away; also covers image fetching into the
 * bitmap cache. setUp finds the ActivityViewTracker through the lifecycle listener registered on
 * the app, makes the engine replicate nowhere, registers text and progress bindings by hand and
 * launches TestActivity. serve builds a one-experiment document and passes it straight to
 * UploadCallback.onConnected, with no network involved. idle then waits for background work and
 * runs what that work posts to the main thread.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VisualChangeTest {
    /**
     * Its starting values, text Old and progress 10, are what the tests expect back after
     * unenrollment.
     */
    public static class TestActivity extends Activity {
        TextView text;
        ProgressBar bar;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("Old");
            // A plain ProgressBar is indeterminate and ignores setProgress; the horizontal style
            // lets progress 10, and later 55, take effect.
            bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgress(10);
            layout.addView(text);
            layout.addView(bar);
            setContentView(layout);
        }
    }

    ActivityViewTracker tracker;
    TestActivity activity;
    /**
     * Each run heard is recorded as experiment/variant, e.g. Visual/B.
     */
    final List<String> shown = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Static instances are cleared so that setup builds everything afresh for this test.
        Apptimize.activeInstance = null;
        ContextLookupTask.instance = null;
        Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> shown.add(experiment + "/" + variant));
        Apptimize.setup(TestSupport.debugApp(), "visual-key");
        // debugApp gives back the application that setup received, so this walks that app's
        // tracker listeners; if no ActivityLifecycleHandler is among them, tracker stays null and
        // the registry lookup below throws.
        for (Listener l : ActivityTracker.get(TestSupport.debugApp()).listeners) {
            if (l instanceof ActivityLifecycleHandler) {
                tracker = ((ActivityLifecycleHandler) l).owner;
            }
        }
        TestSupport.singleProcess(Apptimize.activeInstance.getEngine());
        // The bindings ButtonHooks and ProgressBarHooks register, without their hidden names.
        ViewHandlerRegistry registry = tracker.bindingManager.getRegistry();
        // The binding names text and progress are the keys that the tests' blocks use to pick a
        // setter.
        registry.registerAndHook(ValueBinding.create("text", PropertyType.STRING, IdentityConverter.of(String.class),
                SetterLookup.find(TextView.class, CharSequence.class, "setText")));
        registry.registerAndHook(ValueBinding.create("progress", PropertyType.INTEGER, new IntegerValueConverter(),
                SetterLookup.find(ProgressBar.class, int.class, "setProgress")));
        // setup() takes the activity through create, start and resume, and the idle lets the
        // tracker finish handling it before any document arrives.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
    }

    // The selector path from the activity down to the view: any view at each level between.
    JSONArray pathTo(View view, String viewClass) throws Exception {
        JSONArray path = new JSONArray().put(new JSONObject().put("class", TestActivity.class.getName()));
        // One empty selector is added for the view itself and for each ancestor below the decor
        // view; a view sitting directly in the decor view would get activity class, one empty
        // object, then the view class.
        for (View v = view; v != activity.getWindow().getDecorView(); v = (View) v.getParent()) {
            path.put(new JSONObject());
        }
        return path.put(new JSONObject().put("class", viewClass));
    }

    // A visual block; the record id sits under JsonRecord's (hidden, empty) id key.
    static JSONObject block(JSONArray path, String key, Object value) throws Exception {
        // The record carries the property key, its new value and id 7.
        JSONObject record = new JSONObject().put("key", key).put("value", value).put("", 7);
        return new JSONObject().put("kind", "block")
                .put("block", new JSONObject().put("path", path).put("records", new JSONArray().put(record)));
    }

    // Hands a served document to the metadata fetch's callback: one experiment with the changes, or none.
    static void serve(int version, JSONObject... changes) throws Exception {
        JSONObject variant = new JSONObject().put("id", 7).put("experimentName", "Visual").put("variantId", 70)
                .put("variantName", "B").put("changes", new JSONArray(changes));
        JSONObject experiment = new JSONObject().put("id", 100).put("name", "Visual")
                .put("variants", new JSONArray().put(variant));
        // With no changes the experiments array is empty, so such a serve removes the experiment
        // that an earlier serve enrolled in.
        JSONObject doc = new JSONObject().put("version", version)
                .put("experiments", changes.length == 0 ? new JSONArray() : new JSONArray().put(experiment));
        // openConnection does not connect, so port 1 is never contacted; the connection only fills
        // onConnected's argument.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1/").openConnection();
        new UploadCallback(Apptimize.metadataTracker, new AtomicBoolean(), "h").onConnected(doc, conn);
        idle();
    }

    static void idle() throws Exception {
        // Twenty rounds of a 50 ms sleep and an idle, about one second, let background threads
        // post their work and let the main looper run it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void changeIsShownRecordedAndRestoredAfterUnenrollment() throws Exception {
        // Both blocks belong to the one variant B, so both views change but the run listener hears
        // Visual/B only once.
        serve(1, block(pathTo(activity.text, TextView.class.getName()), "text", "New"),
                block(pathTo(activity.bar, ProgressBar.class.getName()), "progress", 55));
        assertEquals("New", activity.text.getText().toString());
        assertEquals(55, activity.bar.getProgress());
        assertEquals(Arrays.asList("Visual/B"), shown);
        // Version 2 carries no experiments, which ends the enrollment and puts back both views'
        // original values.
        serve(2);
        assertEquals("Old", activity.text.getText().toString());
        assertEquals(10, activity.bar.getProgress());
    }

    @Test
    public void changeWhoseSelectorMatchesNothingChangesNothing() throws Exception {
        // The text view has no binding named "enabled": the selector's false does not match it.
        JSONArray unbound = pathTo(activity.text, TextView.class.getName());
        // enabled is added to the last selector of the text view's path.
        unbound.getJSONObject(unbound.length() - 1).put("enabled", false);
        // Each block misses: the first asks for a Button where a TextView is, the second's path
        // goes one level deeper than the bar, and the third carries the enabled selector.
        serve(1, block(pathTo(activity.text, "android.widget.Button"), "text", "New"),
                block(pathTo(activity.bar, ProgressBar.class.getName()).put(new JSONObject()), "progress", 55),
                block(unbound, "text", "New"));
        assertEquals("Old", activity.text.getText().toString());
        assertEquals(10, activity.bar.getProgress());
        // No run is reported when none of the variant's changes matched a view.
        assertEquals(new ArrayList<String>(), shown);
    }

    @Test
    public void imageIsLoadedCachedAndStaleCacheFilesRemoved() throws Exception {
        ImageLoader images = tracker.imageLoader;
        // A file left in the bitmap cache directory before fetching; the fetch is expected to
        // delete it.
        File stale = new File(BitmapFetcher.cacheDirectory(activity), "stale");
        assertTrue(stale.createNewFile());
        File png = new File(activity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 4 by 4 PNG on disk gives the fetcher a decodable file URI.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        URI uri = png.toURI();
        // What ImageLoader.startLoading does for a file: URI, were its scheme names not hidden.
        images.bitmapFetcher.fetch(uri, 0);
        // The fetch runs off the test thread, so this polls up to 100 times every 20 ms, two
        // seconds in all, and stops as soon as the stale file is gone.
        for (int i = 0; i < 100 && stale.exists(); i++) {
            Thread.sleep(20);
        }
        // After the fetch, the drawable is held in memory under the URI and a cache file for it
        // exists on disk.
        assertNotNull(images.drawables.get(uri));
        assertTrue(images.bitmapFetcher.cacheFile(uri).isFile());
        assertFalse(stale.exists());
    }
}
