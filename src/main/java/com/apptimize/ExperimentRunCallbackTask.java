/*
 * Holds one listener call with its test and firstRun flag. run passes the test's name, its
 * variant's name and the flag to onExperimentRun and does nothing else.
 */
package com.apptimize;

/**
 * Calls an OnExperimentRunListener on the main thread.
 */
class ExperimentRunCallbackTask extends BaseTask {
    final Engine owner;
    final Apptimize.OnExperimentRunListener listener;
    final ExperimentVariant test;
    final boolean firstRun;

    ExperimentRunCallbackTask(Engine owner, Apptimize.OnExperimentRunListener listener, ExperimentVariant test, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getTestName(), test.getVariantName(), firstRun);
    }
}
