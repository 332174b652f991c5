package com.apptimize;

class EnrollmentListenerAdapter implements EnrollmentListener {

    final ExperimentManager experimentManager;

    EnrollmentListenerAdapter(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onEnrolled(Experiment experiment) {
        ExperimentManager.access$700(experimentManager, experiment);
    }

    @Override
    public void onUnenrolled(Experiment experiment, Apptimize.UnenrollmentReason reason) {
        ExperimentManager.access$800(experimentManager, experiment, reason);
    }
}
