/*
 * Task that calls the listener's onEnrolledInTest with its test info. It runs on whichever thread
 * executes it, and an exception from the listener propagates to that thread.
 */
package com.apptimize;

/**
 * Calls OnTestEnrollmentChangedListener.onEnrolledInTest on the main thread.
 */
class TestEnrolledCallbackTask extends BaseTask {
    final Engine owner;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    TestEnrolledCallbackTask(Engine owner, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.owner = owner;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
