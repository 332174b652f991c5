/*
 * When run, this task ends the stored Node; the handler reference is only kept.
 */
package com.apptimize;

class NodeEndTask extends BaseTask {

	final NodeEndHandler parent;
	final Node node;

	NodeEndTask(NodeEndHandler owner, Node node) {
		this.parent=owner;
		this.node=node;
	}

	@Override
	public void run() {
		node.end();
	}

}
