package com.apptimize;

/**
 * Told when the user is enrolled in an experiment or leaves one.
 */
interface EnrollmentListener {
    void onEnrolled(s4 experiment);

    void onUnenrolled(s4 experiment, Apptimize.UnenrollmentReason reason);
}
