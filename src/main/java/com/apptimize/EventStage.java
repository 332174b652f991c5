/*
 * Tracks which ExperimentVariant the walk is in, and answers isActive by combining it with three
 * other steps. Visiting a StartEvent or handling a new root clears the variant, so isActive is
 * false outside a variant.
 */
package com.apptimize;

/**
 * Step that joins the other steps: the variant being walked counts when the user is enrolled in it, it is not stopped
 * and it is among the active experiments.
 */
class EventStage extends StepHandler<ExperimentVariant, Boolean> {
    ReportStage reportStage;
    UploadState uploadState;
    KeyCollector keyCollector;
    private ExperimentVariant experiment;

    EventStage() {
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        this.experiment = experiment;
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        this.experiment = null;
        return true;
    }

    boolean isActive() {
        // A null variant short-circuits before the other steps are asked. Otherwise reportStage,
        // uploadState and keyCollector must already be set, or this throws NullPointerException.
        return experiment != null && reportStage.isEnrolled() && !uploadState.isStopped() && keyCollector.isAccepted();
    }

    ExperimentVariant getExperiment() {
        return experiment;
    }

    @Override
    void handle(NodeFilter root) {
        experiment = null;
    }
}
