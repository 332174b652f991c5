/*
 * Turns activity resume and pause events into app-level start and pause notifications. Resumed
 * activities are kept in a weakly keyed set. markResumed reports a start when the first activity
 * arrives. markPaused moves the state to STOP_PENDING and arms the timer when the last one leaves.
 * onTimerExpired turns a still-pending stop into STOPPED and reports a pause. State changes happen
 * under this object's monitor, while listener callbacks run outside it. The second constructor
 * registers a lifecycle dispatcher on the Application and, when interception is enabled, creates
 * the Delegate that dispatchEvent forwards to.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Track the activities for an application.
 */
public class ActivityTracker implements LifecycleObserver, ActivityLifecycleSource, DeferredCall {

    private static final String TAG;

    /**
     * Copy-on-write lets listeners be iterated outside the lock while addListener runs
     * concurrently; duplicates are not filtered, so a listener added twice is called twice.
     */
    private List<ListenerRef> appStateListeners = new CopyOnWriteArrayList<ListenerRef>();

    /**
     * Weak keys let a collected activity drop out of the set even if no pause was seen for it.
     */
    private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private TimerHandle timer;

    /**
     * Starts as STOPPED; after construction it changes only while this object's monitor is held.
     */
    private LifecycleState state;

    private ApptimizeCache cache;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        int[] key = {24, 46, 67, 126, 15};
        for (int n = 0; n < encoded.length; n++) {
            // Each character is XOR-masked with a five-value rolling key.
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = ActivityTracker.class.getSimpleName();
    }

    public ActivityTracker(ActivityLifecycleSource activityLifecycleSource,
            ConfigProvider configProvider, ApptimizeCache cache) {
        int flag = RuntimeFlags.flag;
        // One timer per tracker, reused by every scheduleStop call.
        timer = configProvider.getTimerFactory().createTimer(new DeferredCallTask(this));
        state = LifecycleState.STOPPED;
        this.cache = cache;
        if (activityLifecycleSource != null) {
            // With a null source nothing is registered, and the tracker changes only through
            // direct markResumed and markPaused calls.
            activityLifecycleSource.addListener(new LifecycleCallbacks(this, null));
        }
        if (BaseTask.flag != 0) {
            flag++;
            RuntimeFlags.flag = flag;
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        appStateListeners.add(new ListenerRef(cache, listener));
    }

    /**
     * STOP_PENDING still counts as not idle; only a completed stop does.
     */
    public synchronized boolean isIdle() {
        return state == LifecycleState.STOPPED;
    }

    public final void onTimerExpired() {
        int flag = RuntimeFlags.flag;
        boolean notify = false;
        synchronized (this) {
            // If an activity resumed before expiry, the state is already STARTED and the expiry
            // does nothing.
            if (state == LifecycleState.STOP_PENDING) {
                state = LifecycleState.STOPPED;
                notify = flag == 0;
            }
        }
        // Listeners run after the monitor is released, so a callback can call back into the
        // tracker.
        if (notify) {
            for (ListenerRef listener : appStateListeners) {
                listener.onPaused();
            }
        }
    }

    private synchronized void scheduleStop() {
        // A second stop request does not re-arm the timer; the first deadline stands and a warning
        // is logged.
        if (state == LifecycleState.STOP_PENDING || state == LifecycleState.STOPPED) {
            AppLog.warningForced(TAG, STRINGS[1]);
            return;
        }
        state = LifecycleState.STOP_PENDING;
        // A pause followed by a resume before this delay elapses returns the state to STARTED, so
        // no pause is reported.
        timer.schedule(600L);
    }

    private void notifyStarted(Activity activity) {
        int flag = RuntimeFlags.flag;
        boolean notify = false;
        synchronized (this) {
            // With flag zero: STOPPED reports a start; STOP_PENDING goes back to STARTED silently
            // because listeners never saw the pause; STARTED only logs a warning.
            switch (state) {
                case STARTED:
                    AppLog.warningForced(TAG, STRINGS[0]);
                    if (flag != 0) {
                        state = LifecycleState.STARTED;
                        notify = true;
                    }
                    break;
                case STOP_PENDING:
                    state = LifecycleState.STARTED;
                    notify = flag != 0;
                    break;
                case STOPPED:
                    state = LifecycleState.STARTED;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (notify) {
            for (ListenerRef listener : appStateListeners) {
                listener.onStarted(activity);
                if (flag != 0)
                    break;
            }
        }
    }

    final void markResumed(Activity activity) {
        boolean firstActivity;
        synchronized (this) {
            // Emptiness is checked under the same lock as the add. For example, resuming A with
            // the set empty notifies, while resuming B with A present does not.
            firstActivity = activities.isEmpty();
            activities.add(activity);
        }
        if (firstActivity)
            notifyStarted(activity);
    }

    final void markPaused(Activity activity) {
        boolean lastActivity = false;
        synchronized (this) {
            // A pause for an activity never marked resumed is ignored, so it cannot schedule a
            // stop.
            if (activities.contains(activity)) {
                activities.remove(activity);
                lastActivity = activities.isEmpty();
            }
        }
        if (lastActivity)
            scheduleStop();
    }

    private static final String logTag = ActivityTracker.class.getSimpleName();

    /**
     * Separate from appStateListeners and filled by addListener(Listener).
     */
    List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Delegate delegate;

    /**
     * The dispatcher is registered before the interception check, so it is in place even when the
     * constructor returns early and delegate stays null.
     */
    ActivityTracker(Application application, ClassLoader classLoader) {
        ActivityLifecycleDispatcher dispatcher = new ActivityLifecycleDispatcher(this, null);
        application.registerActivityLifecycleCallbacks(dispatcher);

        if (!MethodHookRegistry.shouldIntercept()) {
            AppLog.warning(logTag, String.format(stringTable[0]));
            return;
        }

        delegate = new Delegate(classLoader);

        // When the application already has a focused window, the activity found for it is attached
        // through a deferred task.
        if (ContextHelper.hasWindowFocus(application)) {
            Activity currentActivity = ContextHelper.findActivity(application);
            if (currentActivity != null) {
                TaskDispatcher.defer(new ActivityAttachTask(this,dispatcher,currentActivity));
            }
        }
    }

    /**
     * Returns null, after a warning, unless the application context is an Application. Otherwise
     * the result is whatever ContextLookupTask stored in the holder when dispatch returns, which
     * is null if nothing was stored.
     */
    public static ActivityTracker get(Context context) {
        Context app = context.getApplicationContext();
        if(app instanceof Application) {
            AtomicReference<ActivityTracker> resultHolder = new AtomicReference<ActivityTracker>();
            TaskDispatcher.dispatch(new ContextLookupTask(app,context,resultHolder));
            return  resultHolder.get ();
        }

        AppLog.warningForced(logTag,stringTable[1]);
        return null;
    }

    @Override
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchEvent(ActivityViewHandler event) {
        // Events are dropped when interception was disabled at construction.
        if (delegate != null) {
            delegate.dispatchEvent(event);
        }
    }

    // Strings are stored masked and unmasked when the class loads
    private static String decode(String masked) {
        // Mask is chosen by position modulo 5; for example, position 7 uses the third mask. XOR is
        // its own inverse, so applying decode twice returns the input.
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Entry 0 is logged when interception is disabled, and entry 1 when the context has no
     * Application.
     */
    private static final String[] stringTable = {
            decode("2X1\036W_\022!;}\037\031]>\005\005\026H6<\007\031\007$\024h4Z\'tA"),
            decode("hjmW\037~\tyov#Zh4RT\rd\f00IiHR\004\036,\022\007\023\"{:\016H")
    };
}
