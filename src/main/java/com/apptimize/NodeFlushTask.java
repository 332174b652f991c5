package com.apptimize;

class NodeFlushTask extends Task {

	final NodeFlushHandler parent;
	final Node node;

	NodeFlushTask(NodeFlushHandler parent, Node node) {
		this.parent=parent;
		this.node=node;
	}

	@Override
	public void run() {
		node.update();
	}

}
