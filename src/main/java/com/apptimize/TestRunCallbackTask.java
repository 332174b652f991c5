/*
 * Task that passes its test info and firstRun flag to the listener's onTestRun. Both are fixed at
 * construction, so the listener sees the values captured then.
 */
package com.apptimize;

/**
 * Calls an OnTestRunListener on the main thread.
 */
class TestRunCallbackTask extends BaseTask {
    final Engine owner;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunCallbackTask(Engine owner, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
