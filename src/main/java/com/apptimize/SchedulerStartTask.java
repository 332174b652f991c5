/*
 * When run, this task posts a SchedulerStartCallback wrapping itself to the UiThreadRunner, so the
 * callback can reach the owner and scheduler fields.
 */
package com.apptimize;

class SchedulerStartTask extends BaseTask {

	final ImageListener parent;
	final UiThreadRunner scheduler;

	SchedulerStartTask(ImageListener owner, UiThreadRunner scheduler) {
		this.parent=owner;
		this.scheduler=scheduler;
	}

	@Override
	public void run() {
		scheduler.dispatchListener(new SchedulerStartCallback(this));
	}

}
