/*
 * Hands each experiment update to every step in the pipeline's list, in list order. The second
 * constructor ignores its PipelineAccess argument.
 */
package com.apptimize;

/**
 * Dispatches updated experiments to each step of the pipeline
 */
class EventDispatcher extends ExperimentListener {

    final EventPipeline pipeline;

    private EventDispatcher(EventPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        // The list is read from the pipeline at each update, so steps added after construction
        // also receive updates.
        for (StepHandler<?, ?> step : pipeline.steps)
            step.handle(root);
    }

    EventDispatcher(EventPipeline pipeline, PipelineAccess access) {
        this(pipeline);
    }
}
