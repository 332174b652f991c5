/*
 * Forwards enrollment callbacks to the Engine. An enrollment becomes notifyTestEnrolled, and an
 * unenrollment becomes unenrollTest with the reason passed through unchanged.
 */
package com.apptimize;

class EnrollmentListenerAdapter implements EnrollmentListener {

    final Engine experimentManager;

    EnrollmentListenerAdapter(Engine experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onEnrolled(ExperimentVariant experiment) {
        experimentManager.notifyTestEnrolled(experiment);
    }

    @Override
    public void onUnenrolled(ExperimentVariant experiment, Apptimize.UnenrollmentReason reason) {
        experimentManager.unenrollTest(experiment, reason);
    }
}
