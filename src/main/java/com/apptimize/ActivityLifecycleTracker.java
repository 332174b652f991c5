/*
 * Tracks whether the app is in the foreground by watching activity starts and running a state
 * machine guarded by this object's monitor: INITIAL, STARTED, STOP_PENDING, STOPPED. The first
 * started activity moves the state to STARTED and notifies listeners with onStarted, or with
 * onResumed after a confirmed stop. A stop request moves the state to STOP_PENDING and arms a
 * timer. On expiry, onTimerExpired confirms STOPPED and calls onPaused on each listener.
 * Visibility and current activity are remembered so that listeners added later are told the
 * current state at once.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uses activity callbacks to track whether the app is in the foreground.
 */
public class ActivityLifecycleTracker implements LifecycleObserver, DeferredCall {

    public static int instanceCount;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static final String logTag = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * The copy-on-write list lets the notification loops run outside the lock while listeners are
     * added from other threads. Each listener is stored wrapped in a ListenerRef together with the
     * cache.
     */
    private List<ListenerRef> listeners = new CopyOnWriteArrayList<ListenerRef>();

    // Activities that have been started
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    // Activities marked as paused but not resumed
    private Set<Activity> pausedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    // field-sync with synchronized(this)
    private LifecycleState lifecycleState;

    /**
     * visibilityState and currentActivity record what was last reported to listeners, and
     * notifyCurrentActivity replays it. They are written outside the synchronized blocks. NONE
     * means nothing has been reported yet.
     */
    private VisibilityState visibilityState = VisibilityState.NONE;
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private final ApptimizeCache cache;
    private final ConfigProvider configSource;
    /**
     * Created once in the constructor around a DeferredCallTask for this tracker.
     * scheduleStopTimer arms it or cancels it.
     */
    private TimerHandle backgroundTimer;

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // Same XOR scheme as elsewhere: the key cycles by character position modulo 5, and the
        // result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ActivityLifecycleTracker(ActivityLifecycleSource activitySource, ConfigProvider configSource,
                                    ApptimizeCache cache) {
        this.cache = cache;
        this.configSource = configSource;
        // The timer is built before the activity listener is registered, so the tracker is fully
        // set up before the source can call back.
        backgroundTimer = configSource.getTimerFactory().createTimer(new DeferredCallTask(this));
        lifecycleState = LifecycleState.INITIAL;

        // A null source is accepted. No activity callbacks then arrive through it, and the state
        // stays INITIAL unless other code calls the package methods directly.
        if (activitySource != null) {
            activitySource.addListener(new ActivityLifecycleListener(this, null));
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        // The stored state is replayed to the new listener before it joins the list.
        notifyCurrentActivity(listener);
        listeners.add(new ListenerRef(cache, listener));
    }

    private void notifyCurrentActivity(LifecycleListener listener) {
        Activity activity = currentActivity.get();

        if (activity != null) {
            // Nothing is replayed for NONE or when the activity has been garbage collected.
            // STOPPED maps to onPaused, which takes no activity.
            switch (visibilityState) {
                case RESUMED:
                    listener.onResumed(activity);
                    break;
                case STOPPED:
                    listener.onPaused();
                    break;
                case STARTED:
                    listener.onStarted(activity);
                    break;
            }
        }
    }

    public final void onTimerExpired() {
        boolean markedStopped = false;
        // Only STOP_PENDING becomes STOPPED. If a start has returned the state to STARTED during
        // the delay, expiry does nothing. Listeners are notified after the lock is released.
        synchronized (this) {
            if (lifecycleState == LifecycleState.STOP_PENDING) {
                lifecycleState = LifecycleState.STOPPED;
                markedStopped = true;
            }
        }
        if (markedStopped) {
            visibilityState = VisibilityState.STOPPED;

            for (LifecycleListener listener : listeners) {
                listener.onPaused();
            }
        }
    }

    private synchronized void scheduleStopTimer(boolean cancelTimer) {
        // A stop request while one is pending or already confirmed is only logged, so the timer is
        // never armed twice.
        if (lifecycleState == LifecycleState.STOP_PENDING || lifecycleState == LifecycleState.STOPPED) {
            AppLog.warningForced(logTag, STRINGS[2]);
            return;
        }
        lifecycleState = LifecycleState.STOP_PENDING;
        // With cancelTimer true the delay is skipped. Any armed timer is cancelled and the stop is
        // confirmed at once on this thread. onTimerExpired re-enters the monitor already held
        // here, which Java allows.
        if (cancelTimer) {
            backgroundTimer.cancel();
            onTimerExpired();
            return;
        }
        // Grace period of 600 ms. Example: a stop at t=0 followed by a start at t=300 sets STARTED
        // again, so expiry at t=600 finds no pending stop and listeners see no pause.
        backgroundTimer.schedule(600L);
    }


    private void handleActivityStarted(Activity activity) {
        boolean makeForegroundCall = false;
        boolean resumeCall = false;
        synchronized (this) {
            // STOP_PENDING returns to STARTED with no listener calls. STOPPED leads to onResumed,
            // INITIAL leads to onStarted, and a repeated STARTED is only logged.
            switch (lifecycleState) {
                case STARTED:
                    AppLog.warningLocal(logTag, STRINGS[3]);
                    break;
                case STOP_PENDING:
                    lifecycleState = LifecycleState.STARTED;
                    break;
                case STOPPED:
                    lifecycleState = LifecycleState.STARTED;
                    makeForegroundCall = true;
                    resumeCall = true;
                    break;
                case INITIAL:
                    lifecycleState = LifecycleState.STARTED;
                    makeForegroundCall = true;
                    break;
            }
        }

        if (makeForegroundCall) {
            visibilityState = resumeCall ? VisibilityState.RESUMED : VisibilityState.STARTED;
            currentActivity = new WeakReference<Activity>(activity);
            for (LifecycleListener listener : listeners) {
                if (resumeCall) {
                    listener.onResumed(activity);
                    continue;
                }

                listener.onStarted(activity);
            }
        }
    }

    /**
     * Walks the current thread's stack and returns true if any frame matches the class and method
     * names held in STRINGS[1] and STRINGS[0]. The cost grows with stack depth.
     */
    final boolean isTimerCallback() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(STRINGS[1]) &&
                    element.getMethodName().equals(STRINGS[0])) {
                return true;
            }
        }
        return false;
    }

    final void onActivityStarted(Activity activity) {
        boolean makeForegroundCall;
        synchronized (this) {
            // The emptiness check and the add share one lock, so only the caller that finds the
            // set empty runs the start transition. The set holds its activities weakly.
            makeForegroundCall = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        // if this is the first active activity then process the start transition
        if (makeForegroundCall) {
            handleActivityStarted(activity);
        }
    }

    /**
     * Paused activities stay in a weak-keyed set until markResumed removes them.
     */
    final synchronized void markPaused(Activity activity) {
        pausedActivities.add(activity);
    }

    private synchronized void markResumed(Activity activity) {
        pausedActivities.remove(activity);
    }

    /**
     * Package-level static entry points that forward to the private instance methods.
     */
    static void markResumed(ActivityLifecycleTracker tracker, Activity activity) {
        tracker.markResumed(activity);
    }

    static void scheduleStopTimer(ActivityLifecycleTracker tracker, boolean cancelTimer) {
        tracker.scheduleStopTimer(cancelTimer);
    }
}
