package com.apptimize;

/**
 * Evaluates each child node with the visitor
 */
public class ExperimentEnrollmentListener extends ExperimentListener {

    private final StateVisitor visitor;

    public ExperimentEnrollmentListener(StateVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        for (NodeFilter rollout : root.getChildren()) {
            rollout.accepts(visitor);
        }
    }
}
