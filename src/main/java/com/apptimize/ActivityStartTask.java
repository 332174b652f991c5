/*
 * Defers processing of one activity: when run, it hands the stored activity to the owning
 * ImageListener's processActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartTask extends BaseTask {

	final ImageListener parent;
	final Activity activity;
	
	ActivityStartTask(ImageListener owner, Activity activity) {
		this.parent=owner;
		this.activity=activity;
	}
	
	@Override
	public void run() {
		parent.processActivity(activity);
	}
	

}
