package com.apptimize;

/**
 * Step that joins the other steps: the variant being walked counts when the user is enrolled in it, it is not stopped
 * and it is among the active experiments.
 */
class EventStage extends StepHandler<s4, Boolean> {
    ReportStage reportStage;
    UploadState uploadState;
    KeyCollector keyCollector;
    private s4 experiment;

    EventStage() {
    }

    @Override
    public boolean visit(s4 experiment) {
        this.experiment = experiment;
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        this.experiment = null;
        return true;
    }

    boolean isActive() {
        return experiment != null && reportStage.isEnrolled() && !uploadState.isStopped() && keyCollector.isAccepted();
    }

    s4 getExperiment() {
        return experiment;
    }

    @Override
    void handle(NodeFilter root) {
        experiment = null;
    }
}
