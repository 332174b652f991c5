package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track the activities for an application.
 */
public class ActivityTracker implements AppStateTracker {

    private static final String TAG;

    private List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();

    private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private TimerHandle timer;

    private AppState state;

    private final Prefetcher prefetcher;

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
            ConfigProvider configProvider, Prefetcher prefetcher) {
        int flag = RuntimeFlags.flag;
        timer = configProvider.getTimerFactory().createTimer(new StopTimerCallback(this));
        state = AppState.STOPPED;
        this.prefetcher = prefetcher;
        if (activityLifecycleSource != null) {
            activityLifecycleSource.register(new LifecycleCallbacks(this, null));
        }
        if (BaseTask.flag != 0) {
            flag++;
            RuntimeFlags.flag = flag;
        }
    }

    @Override
    public void addListener(AppStateListener listener) {
        listeners.add(new ListenerWrapper(prefetcher, listener));
    }

    @Override
    public synchronized boolean isIdle() {
        return state == AppState.STOPPED;
    }

    final void timerExpired() {
        int flag = RuntimeFlags.flag;
        boolean notify = false;
        synchronized (this) {
            if (state == AppState.STOPPING) {
                state = AppState.STOPPED;
                notify = flag == 0;
            }
        }
        if (notify) {
            for (ListenerWrapper listener : listeners) {
                listener.onAppStopped();
            }
        }
    }

    private synchronized void scheduleStop() {
        if (state == AppState.STOPPING || state == AppState.STOPPED) {
            AppLog.warningForced(TAG, STRINGS[1]);
            return;
        }
        state = AppState.STOPPING;
        timer.schedule(600L);
    }

    private void notifyStarted(Activity activity) {
        int flag = RuntimeFlags.flag;
        boolean notify = false;
        synchronized (this) {
            switch (state) {
                case STARTED:
                    AppLog.warningForced(TAG, STRINGS[0]);
                    if (flag != 0) {
                        state = AppState.STARTED;
                        notify = true;
                    }
                    break;
                case STOPPING:
                    state = AppState.STARTED;
                    notify = flag != 0;
                    break;
                case STOPPED:
                    state = AppState.STARTED;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (notify) {
            for (ListenerWrapper listener : listeners) {
                listener.onAppStarted(activity);
                if (flag != 0)
                    break;
            }
        }
    }

    final void markResumed(Activity activity) {
        boolean firstActivity;
        synchronized (this) {
            firstActivity = activities.isEmpty();
            activities.add(activity);
        }
        if (firstActivity)
            notifyStarted(activity);
    }

    final void markPaused(Activity activity) {
        boolean lastActivity = false;
        synchronized (this) {
            if (activities.contains(activity)) {
                activities.remove(activity);
                lastActivity = activities.isEmpty();
            }
        }
        if (lastActivity)
            scheduleStop();
    }
}
