/*
 * Sits at the head of an EventPipeline walk. onExperimentsUpdated lets a ConfigEvaluator pipeline
 * allocate on the root. Each visit overload then passes the node to every step in pipeline.steps
 * in order and ANDs their answers, so the walk descends into the node's children only if all steps
 * agree.
 */
package com.apptimize;

/**
 * First handler of a pipeline walk: lets the pipeline prepare on the root, then hands each visit to every step.
 */
class SetupHandler extends ExperimentListener {
    final EventPipeline pipeline;

    SetupHandler(EventPipeline pipeline, Object access) {
        this.pipeline = pipeline;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        // Pipelines of any other type get no preparation here.
        if (pipeline instanceof ConfigEvaluator) {
            ((ConfigEvaluator) pipeline).allocate(root);
        }
    }

    @Override
    public boolean visit(VariableValue change) {
        boolean result = true;
        // The non-short-circuit &= lets every step see the node even after one returns false.
        // Steps answering true, false, true give false, and an empty step list gives true. The
        // same holds for every overload below.
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(change);
        return result;
    }

    @Override
    public boolean visit(FeatureFlag flag) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(flag);
        return result;
    }

    @Override
    public boolean visit(Flags event) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(event);
        return result;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(change);
        return result;
    }

    @Override
    public boolean visit(BlockEvent change) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(change);
        return result;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(startEvent);
        return result;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(experiment);
        return result;
    }

    @Override
    public boolean visit(PropertyChange change) {
        boolean result = true;
        for (StepHandler<?, ?> step : pipeline.steps) result &= step.visit(change);
        return result;
    }
}
