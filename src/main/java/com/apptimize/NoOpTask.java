package com.apptimize;

class NoOpTask extends Task {

	final ImageLoader parent;

	NoOpTask(ImageLoader owner) {
		this.parent=owner;
	}

	@Override
	public void run() {
		// no-op
	}

}
