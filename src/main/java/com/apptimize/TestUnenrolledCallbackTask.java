/*
 * Task that passes its test info and unenrollment reason to the listener's onUnenrolledInTest.
 * Both are fixed when the task is built, so the listener sees the reason captured then, even if
 * the state has changed by the time it runs.
 */
package com.apptimize;

/**
 * Calls OnTestEnrollmentChangedListener.onUnenrolledInTest on the main thread.
 */
class TestUnenrolledCallbackTask extends BaseTask {
    final Engine owner;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    TestUnenrolledCallbackTask(Engine owner, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo,
       Apptimize.UnenrollmentReason reason) {
        this.owner = owner;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
