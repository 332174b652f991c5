/*
 * Rebinds each view binder known to the forwarder's tracker against the tracker's current
 * candidates.
 */
package com.apptimize;

import java.util.Collection;

class NotifyListenersTask extends BaseTask {

	final ExperimentForwarder parent;
	NotifyListenersTask(ExperimentForwarder owner) {
		this.parent=owner;
	}
	@Override
	public void run() {
		int flag=TaskFlags.flag;
		// The views and the candidates are read when the task runs, not when it is created.
		Collection<ViewBinder> allViews=parent.tracker.allViews();
		for (ViewBinder node : allViews) {
			node.rebind(parent.tracker.candidates);
			if (flag!=0) break;
		}
	}
}
