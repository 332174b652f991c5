/*
 * Manages one dashboard socket through a small state machine guarded by the instance lock. connect
 * and disconnect set whether the link is wanted, open creates the socket with SocketCallbacks
 * routing its events back here, and handleOpen marks it connected and sends the handshake. cleanup
 * and reset drop the socket and schedule a retry whose delay grows with each failure. Caller
 * threads, socket callbacks and the scheduler thread all share socket, connected, wanted, failures
 * and retry, and every change to them happens while holding the lock.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the socket to the dashboard: opens it, reopens it after a drop while it is wanted,
 * and passes the text frames on.
 */
class Sender {
    static final String TAG = Sender.class.getSimpleName();
    static final String VERSION_HEADER = "X-Server-Version";
    private static final long RETRY_DELAY_MS = 5000L;
    private static final long MAX_RETRY_DELAY_MS = 60000L;

    private final String baseUrl;
    private final HttpRequestFactory factory;
    private final SenderCallback callback;
    private final ConfigProvider provider;

    /**
     * Null when no connection attempt is live; open sets it, while drop, cleanup and a failed open
     * clear it.
     */
    private HttpResponse socket;
    /**
     * True between connect and disconnect; retries and reopens happen only while it is true.
     */
    private boolean wanted = false;
    /**
     * Set only in handleOpen once a socket exists; until then send drops every message.
     */
    private boolean connected = false;
    private String serverVersion = "";
    /**
     * Consecutive failed attempts, which drive the retry delay; handleOpen resets it to 0.
     */
    private int failures = 0;
    /**
     * Non-null while a retry is scheduled, so that at most one retry is pending.
     */
    private ScheduledFuture<?> retry;

    Sender(String baseUrl, HttpRequestFactory factory, SenderCallback callback, ConfigProvider provider) {
        this.baseUrl = baseUrl;
        this.factory = factory;
        this.callback = callback;
        this.provider = provider;
    }

    synchronized void connect() {
        wanted = true;
        // Skipped while a socket exists or a retry is pending, so repeated connect calls never
        // open a second socket; the pending retry opens it instead.
        if (socket == null && retry == null) {
            open();
        }
    }

    synchronized void disconnect() {
        wanted = false;
        // Cancelling first keeps a scheduled retry from reopening the link; retryNow also rechecks
        // wanted.
        cancelRetry();
        drop();
    }

    /** Drops the connection and opens a new one after the retry delay. */
    synchronized void reset() {
        drop();
        if (wanted) {
            // drop has already reported onDisconnected if the link was up, and the new attempt
            // waits the backoff delay for the current failure count.
            scheduleRetry();
        }
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized String getServerVersion() {
        return serverVersion;
    }

    void send(JSONObject data) {
        HttpResponse current;
        synchronized (this) {
            // The socket is read under the lock, but the write happens outside it, so a slow send
            // never holds up connect, disconnect or callbacks.
            current = connected ? socket : null;
        }
        if (current == null) {
            AppLog.debug(TAG, "Not connected to the dashboard; message dropped");
            return;
        }
        try {
            current.send(data.toString());
        } catch (RuntimeException e) {
            AppLog.warning(TAG, "Sending to the dashboard failed", e);
        }
    }

    void handleOpen() {
        synchronized (this) {
            // An open event arriving after disconnect or reset, when the socket is already null,
            // is ignored.
            if (socket == null) {
                return;
            }
            connected = true;
            failures = 0;
            String version = socket.getHeader(VERSION_HEADER);
            // A missing header becomes an empty string, so getServerVersion never returns null.
            serverVersion = version != null ? version : "";
        }
        AppLog.info(TAG, "Connected to the dashboard");
        try {
            // The handshake goes out before onConnected, and it works because connected is already
            // true here.
            send(callback.handshake());
        } catch (JSONException e) {
            AppLog.error(TAG, "Cannot build the dashboard handshake", e);
        }
        callback.onConnected();
    }

    void handleText(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            // A frame that is not JSON is logged and dropped; it never reaches the callback.
            AppLog.warning(TAG, "Dashboard message is not JSON: " + text, e);
            return;
        }
        callback.handleMessage(json, provider);
    }

    /** Drops the dropped connection and, while the link is wanted, schedules a new one. */
    synchronized void cleanup() {
        boolean wasConnected = connected;
        socket = null;
        connected = false;
        if (wasConnected) {
            // Only a link that had opened reports onDisconnected, so a failed attempt that never
            // opened stays silent.
            callback.onDisconnected();
        }
        // The retry == null check stops a retry already scheduled by reset or open from being
        // doubled when the close event arrives later.
        if (wanted && retry == null) {
            scheduleRetry();
        }
    }

    static void handleBinary(Sender sender, byte[] data) {
        // Binary frames are decoded as UTF-8 and handled exactly like text frames.
        sender.handleText(new String(data, StandardCharsets.UTF_8));
    }

    static void handleClose(Sender sender, String reason) {
        AppLog.info(TAG, "Dashboard connection closed: " + reason);
        sender.cleanup();
    }

    static void handleFailure(Sender sender, Exception err) {
        AppLog.warning(TAG, "Dashboard connection failed", err);
    }

    private void open() {
        URI uri;
        try {
            uri = new URI(baseUrl);
        } catch (URISyntaxException | NullPointerException e) {
            // A null or malformed address is logged and no retry is scheduled for it, so the link
            // stays down until connect is called again.
            AppLog.errorForced(TAG, "Invalid dashboard address " + baseUrl, e);
            return;
        }
        try {
            // The connection is created with an empty list of extra headers.
            socket = factory.createConnection(uri, new SocketCallbacks(this),
                    new ArrayList<Pair<String, String>>());
        } catch (RuntimeException e) {
            AppLog.warning(TAG, "Cannot connect to the dashboard", e);
            socket = null;
            // A failure to create the connection counts as a failure and is retried with backoff.
            scheduleRetry();
        }
    }

    private void drop() {
        boolean wasConnected = connected;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        connected = false;
        if (wasConnected) {
            callback.onDisconnected();
        }
    }

    private void scheduleRetry() {
        cancelRetry();
        // The delay starts at 5 s and doubles per failure up to a cap: failures 0, 1, 2 and 3 give
        // 5000, 10000, 20000 and 40000 ms. From 4 on, 5000 << 4 = 80000 is capped to 60000.
        // Capping the shift at 4 keeps it far from overflow.
        long delay = Math.min(RETRY_DELAY_MS << Math.min(failures, 4), MAX_RETRY_DELAY_MS);
        failures++;
        // The retry runs on the shared scheduler thread, and retryNow takes the lock itself.
        retry = ExecutorHolder.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                retryNow();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void retryNow() {
        retry = null;
        // This rechecks both conditions, because disconnect or a new socket may have come in while
        // the retry waited.
        if (wanted && socket == null) {
            open();
        }
    }

    private void cancelRetry() {
        if (retry != null) {
            // cancel(false) lets a retry that is already running finish; its own check of wanted
            // and socket decides what happens.
            retry.cancel(false);
            retry = null;
        }
    }
}
