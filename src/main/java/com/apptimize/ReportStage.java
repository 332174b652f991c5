/*
 * Walk step that keeps the enrollment result of the last variant visited; a start event or a
 * handle call resets it to false.
 */
package com.apptimize;

/**
 * Step that asks the evaluator whether the user is enrolled in the variant being walked, and stops the walk into
 * the changes of the variants the user is not in.
 */
class ReportStage extends StepHandler<ExperimentVariant, Boolean> {
    ConfigEvaluator evaluator;
    private boolean enrolled;

    ReportStage() {
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        // evaluator must be assigned before the walk, since it is called here without a check.
        enrolled = evaluator.isEnrolled(experiment);
        return enrolled;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        // Returning true lets the walk continue past the start event.
        enrolled = false;
        return true;
    }

    boolean isEnrolled() {
        return enrolled;
    }

    @Override
    void handle(NodeFilter root) {
        enrolled = false;
    }
}
