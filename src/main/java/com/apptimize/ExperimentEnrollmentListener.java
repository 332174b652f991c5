/*
 * On each update, calls accepts with the stored visitor on every direct child of the root, in
 * order. The root node itself is not visited here.
 */
package com.apptimize;

/**
 * Evaluates each child node with the visitor
 */
public class ExperimentEnrollmentListener extends ExperimentListener {

    private final SdkConfig visitor;

    public ExperimentEnrollmentListener(SdkConfig visitor) {
        this.visitor = visitor;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        for (NodeFilter rollout : root.getChildren()) {
            rollout.accepts(visitor);
        }
    }
}
