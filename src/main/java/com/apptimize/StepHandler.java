/*
 * Pipeline step that passes the root to handle whenever experiments are updated; subclasses
 * implement only handle.
 */
package com.apptimize;

/**
 * A step of an EventPipeline: sees every visit before the pipeline's config, and the root once the walk is done.
 */
abstract class StepHandler<A, B> extends ExperimentListener {
    abstract void handle(NodeFilter root);

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        handle(root);
    }
}
