/*
 * Forwards Android activity lifecycle callbacks to an ActivityLifecycleTracker. Starts, restarts
 * and resumes report the activity as started, pauses mark it paused, and stops remove it from the
 * tracker's started set. When that set becomes empty, the tracker schedules its stop timer.
 * Creation, destruction and state saving are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements Listener {
    final ActivityLifecycleTracker owner;

    /**
     * The second argument is not used.
     */
    ActivityLifecycleListener(ActivityLifecycleTracker activityLifecycleTracker, Object access) {
        owner = activityLifecycleTracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleTracker.markResumed(owner, activity);
        owner.onActivityStarted(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.markPaused(activity);
    }

    @Override
    public void onActivityRestarted(Activity activity) {
        // A restart takes the same path as a start, so it also marks the activity resumed.
        onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean empty;
        // Locks on the tracker so the membership check, the removal and the emptiness test see one
        // consistent set; the timer is scheduled after the lock is released.
        synchronized (owner) {
            if (!owner.startedActivities.contains(activity)) {
                // An activity the tracker never recorded as started is ignored, so a duplicate
                // stop does nothing.
                return;
            }
            owner.startedActivities.remove(activity);
            empty = owner.startedActivities.isEmpty();
        }
        if (empty) {
            ActivityLifecycleTracker.scheduleStopTimer(owner, !owner.isTimerCallback());
        }
    }
}
