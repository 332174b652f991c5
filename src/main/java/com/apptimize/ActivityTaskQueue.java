/*
 * Holds, under its own lock, a weak reference to the front activity and a FIFO of callbacks.
 * Callbacks can only be taken while that same activity is still current.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

// The Activity in front and the callbacks waiting to run for it.
class ActivityTaskQueue {
    final UiThreadRunner owner;
    private final LinkedList<ActivityCallback> pending = new LinkedList<ActivityCallback>();
    /**
     * The reference is weak, so holding the front activity here never keeps a finished activity in
     * memory.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    ActivityTaskQueue(UiThreadRunner owner, Object access) {
        this.owner = owner;
    }

    synchronized void attach(Activity a) {
        activity = new WeakReference<Activity>(a);
    }

    synchronized void detach(Activity a) {
        // Clears only when the detached activity is the current one, so a late pause of an old
        // activity leaves a newer attached one in place.
        if (activity.get() == a) {
            activity = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getActivity() {
        return activity.get();
    }

    synchronized void add(ActivityCallback callback) {
        pending.add(callback);
    }

    // The next callback to run, or null if there is none or the Activity
    // is no longer in front.
    synchronized ActivityCallback poll(Activity a) {
        // The check compares by identity. A runner created for activity A gets null once B is
        // attached, and the callbacks stay queued for B.
        if (a == null || activity.get() != a) {
            return null;
        }
        return pending.poll();
    }
}
