/*
 * Remembers the last experiment or start entry visited, each visit clearing the other, and answers
 * whether recording is stopped, allowed or overridden. handle resets both before a new walk from a
 * root.
 */
package com.apptimize;

/**
 * Step that follows the experiment or start entry being walked: stopped experiments (no variant) record nothing;
 * instant updates may record values and selected winners override.
 */
class UploadState extends StepHandler<Assignment, Boolean> {
    private final Assignment assignment;
    private ExperimentVariant experiment;
    private StartEvent startEvent;

    UploadState(Assignment assignment) {
        this.assignment = assignment;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        this.experiment = experiment;
        this.startEvent = null;
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        this.startEvent = startEvent;
        this.experiment = null;
        return true;
    }

    /**
     * Stopped when there is no assignment at all, or when the last experiment's variant id is
     * negative, for example -1.
     */
    boolean isStopped() {
        return assignment == null || (experiment != null && experiment.getVariantId() < 0);
    }

    /**
     * True before any start entry has been seen, so plain experiment entries may record.
     */
    boolean isRecordingAllowed() {
        return startEvent == null || startEvent.isInstantUpdate();
    }

    boolean isRecordingOverridden() {
        return startEvent != null && startEvent.isWinner();
    }

    @Override
    void handle(NodeFilter root) {
        experiment = null;
        startEvent = null;
    }
}
