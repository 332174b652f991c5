/*
 * A task whose run does nothing; the ImageLoader owner is only stored.
 */
package com.apptimize;

class NoOpTask extends BaseTask {

	final ImageLoader parent;

	NoOpTask(ImageLoader owner) {
		this.parent=owner;
	}

	@Override
	public void run() {
		// no-op
	}

}
