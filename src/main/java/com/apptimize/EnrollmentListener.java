/*
 * Callbacks for entering an experiment variant and for leaving it, with the reason.
 */
package com.apptimize;

/**
 * Told when the user is enrolled in an experiment or leaves one.
 */
interface EnrollmentListener {
    void onEnrolled(ExperimentVariant experiment);

    void onUnenrolled(ExperimentVariant experiment, Apptimize.UnenrollmentReason reason);
}
