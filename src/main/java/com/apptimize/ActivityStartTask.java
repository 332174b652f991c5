package com.apptimize;

import android.app.Activity;

class ActivityStartTask extends BaseTask {

	final ImageListener parent;
	final Activity activity;
	
	ActivityStartTask(ImageListener p, Activity a) {
		this.parent=p;
		this.activity=a;
	}
	
	@Override
	public void run() {
		parent.processActivity(activity);
	}
	

}
