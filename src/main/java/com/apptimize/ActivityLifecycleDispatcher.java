/*
 * Forwards each Android activity lifecycle callback to the listeners held by an ActivityTracker,
 * calling each listener's matching method in iteration order. The Bundle arguments of the create
 * and save-state callbacks are not passed on, so listeners receive only the activity. The
 * tracker's listener collection is read on every callback, so listeners added to it later take
 * part in later dispatches.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Receives callbacks only once registered with the Application, and keeps no state beyond the
 * tracker.
 */
class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

	final ActivityTracker tracker;
	ActivityLifecycleDispatcher(ActivityTracker tracker, Object access) {
		this.tracker=tracker;
	}

	/**
	 * Dispatches to the listeners chain.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		// The flag is read once before the loop, so a change during dispatch does not alter this
		// pass; when it is nonzero, only the first listener is called.
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityCreated(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityDestroyed(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityPaused(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityResumed(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivitySaveInstanceState(activity);
			if (flag!=0) break;
		}

	}

	@Override
	public void onActivityStarted(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityStarted(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onActivityStopped(activity);
			if (flag!=0) break;
		}
	}

}
