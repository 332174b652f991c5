package com.apptimize;

class AdapterViewRunTask extends Task {

	final AdapterViewHandler parent;
	final AdapterBinding adapterViewNode;

	AdapterViewRunTask(AdapterViewHandler owner, AdapterBinding adapterViewNode) {
		this.parent=owner;
		this.adapterViewNode=adapterViewNode;
	}

	@Override
	public void run() {
		adapterViewNode.update();
	}

}
