/*
 * A deferred call to the node's updateChildren; the ViewHook owner is only stored.
 */
package com.apptimize;

class NodeRunTask extends BaseTask {

	final Node node;
	final ViewHook parent;

	NodeRunTask(ViewHook owner, Node node) {
		this.parent=owner;
		this.node=node;
	}

	@Override
	public void run() {
		node.updateChildren();
	}

}
