/*
 * When run, this task posts a SchedulerResumeCallback wrapping itself to the UiThreadRunner, so
 * the callback can reach the owner and scheduler fields.
 */
package com.apptimize;

class SchedulerResumeTask extends BaseTask {

	final ImageListener parent;
	final UiThreadRunner scheduler;

	SchedulerResumeTask(ImageListener owner, UiThreadRunner scheduler) {
		this.parent=owner;
		this.scheduler=scheduler;
	}

	@Override
	public void run() {
		scheduler.dispatchListener(new SchedulerResumeCallback(this));
	}

}
