/*
 * Carries the experiment name and the method name; running it wraps it in a VariationRecorderTask
 * and hands that task to TaskDispatcher.runImmediate.
 */
package com.apptimize;

/**
 * Public call: name the method that runs a code-block experiment's variation.
 */
final class VariationRegistration extends BaseTask {
    final String experimentName;
    final String variationMethodName;

    VariationRegistration(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        TaskDispatcher.runImmediate(new VariationRecorderTask(this));
    }
}
