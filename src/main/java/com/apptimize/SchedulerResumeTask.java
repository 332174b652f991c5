package com.apptimize;

class SchedulerResumeTask extends Task {

	final ImageListener parent;
	final UiThreadRunner scheduler;

	SchedulerResumeTask(ImageListener owner, UiThreadRunner scheduler) {
		this.parent=owner;
		this.scheduler=scheduler;
	}

	@Override
	public void run() {
		scheduler.dispatch(new SchedulerResumeCallback(this));
	}

}
