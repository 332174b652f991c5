/*
 * Watches the Activity in front for the dashboard and sends it messages over the config store. A
 * request or option change turns the session on and schedules a capture on the UI thread.
 * processActivity exports the views and sends them only when the layout text differs from the last
 * one sent, then hands a screenshot to the shared executor. The lock on this guards active,
 * pending, sessionKey, screenshots and lastLayout. The export, the drawing and the sending run
 * outside the lock.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The dashboard session: once the dashboard asks for the layout, sends it
// the view hierarchy and a screenshot of the Activity in front, again each
// time they change, and asks it for the images it hosts.
class ImageListener {
    static final String TAG = ImageListener.class.getSimpleName();
    static final String TYPE = "type";
    static final String LAYOUT = "layout";
    static final String SCREENSHOT = "screenshot";
    static final String IMAGE = "image";
    static final String SESSION = "session";
    static final String ACTIVITY = "activity";
    static final String VIEWS = "views";
    static final String TARGET = "target";
    static final String URI_KEY = "uri";
    static final String DATA = "data";
    static final String SCREENSHOTS = "screenshots";

    final ActivityViewTracker tracker;
    private final ConfigStore configStore;
    private final FeatureFlags featureFlags;
    private final UiThreadRunner scheduler;
    private String sessionKey;
    // Whether the dashboard is watching the layout.
    private boolean active;
    // Whether a capture is scheduled and not yet run.
    private boolean pending;
    /**
     * Screenshots are on until a request or update sets the screenshots option to false.
     */
    private boolean screenshots = true;
    // The layout sent last, to send only changes.
    private String lastLayout;

    ImageListener(ActivityViewTracker tracker, ConfigStore configStore, FeatureFlags featureFlags,
                  UiThreadRunner scheduler) {
        this.tracker = tracker;
        this.configStore = configStore;
        this.featureFlags = featureFlags;
        this.scheduler = scheduler;
    }

    // The dashboard asks for the layout.
    void handleConfig(JSONObject request) {
        // The flag is checked before the lock is taken; if it is not local, the request is ignored
        // and no state changes.
        if (!featureFlags.isLocal()) {
            return;
        }
        synchronized (this) {
            active = true;
            // optBoolean keeps the current setting when the request leaves out the option.
            screenshots = request.optBoolean(SCREENSHOTS, screenshots);
            scheduleStart();
        }
    }

    // The dashboard changed the options of the session.
    synchronized void update(JSONObject options) {
        screenshots = options.optBoolean(SCREENSHOTS, screenshots);
        if (active) {
            scheduleStart();
        }
    }

    synchronized void reset() {
        // Clearing lastLayout means the next session sends its first layout even if it matches the
        // old one.
        active = false;
        sessionKey = null;
        lastLayout = null;
    }

    // Sends the whole layout again, if the dashboard is watching.
    synchronized void start() {
        if (active) {
            scheduleStart();
        }
    }

    // The views may have changed: sends the layout if it did.
    synchronized void finish() {
        // While a capture is pending, more change notices are dropped, because that capture will
        // read the current views when it runs.
        if (!active || pending) {
            return;
        }
        pending = true;
        scheduler.enqueue(new SchedulerResumeTask(this, scheduler));
    }

    // Sends the layout and a screenshot even if the layout is unchanged.
    void flush() {
        // With lastLayout cleared, the next capture, whether already pending or scheduled here,
        // finds the layout changed and sends it with a screenshot.
        clearLayout();
        finish();
    }

    synchronized void setSessionKey(String key) {
        sessionKey = key;
    }

    synchronized void clearLayout() {
        lastLayout = null;
    }

    private void scheduleStart() {
        // Unlike finish, this schedules even when a capture is already pending, so a start request
        // always gets a run of its own.
        pending = true;
        scheduler.enqueue(new SchedulerStartTask(this, scheduler));
    }

    // Runs on the UI thread for the Activity in front.
    void processActivity(Activity activity) {
        String key;
        boolean withScreenshot;
        synchronized (this) {
            // Cleared first, so a change arriving during this export schedules another capture.
            pending = false;
            if (!active) {
                return;
            }
        }
        // The export runs outside the lock so other threads are not blocked while the views are
        // walked.
        JSONArray views = tracker.exportActivity(activity);
        String layout = views.toString();
        synchronized (this) {
            // An unchanged layout sends neither the layout nor a screenshot.
            if (layout.equals(lastLayout)) {
                return;
            }
            lastLayout = layout;
            // The key and the option are copied under the lock and used after it is released.
            key = sessionKey;
            withScreenshot = screenshots;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE, LAYOUT);
            message.put(SESSION, key);
            message.put(ACTIVITY, activity.getClass().getName());
            message.put(VIEWS, views);
            send(message);
        } catch (JSONException ex) {
            // A failed layout message is only logged; the screenshot is still attempted.
            AppLog.warning(TAG, "Could not send the layout", ex);
        }
        if (withScreenshot) {
            Bitmap shot = capture(activity);
            if (shot != null) {
                // The bitmap goes to the shared executor so PNG encoding and sending happen off
                // the UI thread.
                ExecutorHolder.shared.execute(new ScreenshotCaptureTask(this, activity, shot));
            }
        }
    }

    // Sends a screenshot of the Activity, or of a window (target) shown over
    // it; runs off the UI thread.
    void processScreenshot(Activity activity, Bitmap bitmap, Object target, boolean recycle) {
        String key;
        synchronized (this) {
            key = sessionKey;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE, SCREENSHOT);
            message.put(SESSION, key);
            message.put(ACTIVITY, activity.getClass().getName());
            if (target != null) {
                message.put(TARGET, target.getClass().getName());
            }
            message.put(DATA, encode(bitmap));
            send(message);
        } catch (JSONException ex) {
            AppLog.warning(TAG, "Could not send the screenshot", ex);
        } catch (OwnerException ex) {
            AppLog.warning(TAG, "Could not encode the screenshot", ex);
        } finally {
            // Runs whether sending succeeded or failed, so a bitmap handed over with recycle set
            // is always freed.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    // Asks the dashboard for an image it hosts; it arrives through
    // ImageLoader.onDataReceived.
    void onLoadStart(URI uri) {
        String key;
        synchronized (this) {
            key = sessionKey;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE, IMAGE);
            message.put(SESSION, key);
            message.put(URI_KEY, uri.toString());
            send(message);
        } catch (JSONException ex) {
            AppLog.warning(TAG, "Could not request image " + uri, ex);
        }
    }

    private void send(JSONObject message) {
        // With no config store, messages are dropped without notice.
        if (configStore != null) {
            configStore.send(message);
        }
    }

    private static Bitmap capture(Activity activity) {
        View root = ViewGeometry.getContentView(activity);
        // A missing or zero-sized content view gives no bitmap, so no screenshot is sent.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapCreator.createBitmap(activity.getResources().getDisplayMetrics(),
                root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the content view at its current size into a new ARGB_8888 bitmap.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private String encode(Bitmap bitmap) throws OwnerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality argument; a false return from compress becomes an
        // OwnerException.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new OwnerException(this);
        }
        // NO_WRAP keeps the Base64 text on one line for the JSON field.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
