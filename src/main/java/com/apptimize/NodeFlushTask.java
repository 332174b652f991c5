/*
 * When run, this task refreshes the stored Node's children; the handler is only kept.
 */
package com.apptimize;

class NodeFlushTask extends BaseTask {

	final NodeFlushHandler parent;
	final Node node;

	NodeFlushTask(NodeFlushHandler parent, Node node) {
		this.parent=parent;
		this.node=node;
	}

	@Override
	public void run() {
		node.updateChildren();
	}

}
