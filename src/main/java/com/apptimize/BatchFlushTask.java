/*
 * Runs one numbered batch of queued tasks from the parent ImageLoader's callbacks map in list
 * order, then discards the batch.
 */
package com.apptimize;

import java.util.List;

class BatchFlushTask extends BaseTask {

	final ImageLoader parent;
	final int batchNumber;

	BatchFlushTask(ImageLoader parent, int batchNumber) {
		this.parent=parent;
		this.batchNumber=batchNumber;
	}

	@Override
	public void run() {
		boolean flag=ImageLoader.flag;
		// Removing the batch before running it means a second run for the same number finds null
		// and does nothing.
		List<BaseTask> batch=parent.callbacks.remove(batchNumber);
		if (batch!=null)
			for (BaseTask task : batch) {
				task.run();
				if (flag) break;
			}
	}

}
