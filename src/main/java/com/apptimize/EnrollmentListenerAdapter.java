package com.apptimize;

class EnrollmentListenerAdapter implements EnrollmentListener {

    final il experimentManager;

    EnrollmentListenerAdapter(il experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onEnrolled(s4 experiment) {
        experimentManager.notifyTestEnrolled(experiment);
    }

    @Override
    public void onUnenrolled(s4 experiment, Apptimize.UnenrollmentReason reason) {
        experimentManager.unenrollTest(experiment, reason);
    }
}
