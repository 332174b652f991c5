package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

	final ActivityTracker tracker;
	private ActivityLifecycleDispatcher(ActivityTracker t) {
		this.tracker=t;
	}

	/**
	 * Dispatches to the listeners chain.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onCreated(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onDestroyed(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onPaused(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onResumed(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onSaveInstanceState(activity);
			if (flag!=0) break;
		}

	}

	@Override
	public void onActivityStarted(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onStarted(activity);
			if (flag!=0) break;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		int flag=LifecycleFlags.flag;
		for (Listener l : tracker.listeners) {
			l.onStopped(activity);
			if (flag!=0) break;
		}
	}

}
