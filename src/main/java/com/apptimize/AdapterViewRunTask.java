/*
 * When executed, this task refreshes the children of the captured AdapterViewTracker; the owner
 * reference is only stored.
 */
package com.apptimize;

class AdapterViewRunTask extends BaseTask {

	final AdapterCallback parent;
	final AdapterViewTracker adapterViewNode;

	AdapterViewRunTask(AdapterCallback owner, AdapterViewTracker adapterViewNode) {
		this.parent=owner;
		this.adapterViewNode=adapterViewNode;
	}

	@Override
	public void run() {
		adapterViewNode.updateChildren();
	}

}
