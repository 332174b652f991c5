/*
 * Supplies a double variable by passing this provider and a result holder to
 * DoubleVariableRunnable through TaskDispatcher.runImmediate.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableProvider extends ValueProvider<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleVariableProvider(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double get() {
        // The holder starts with defaultValue, so if the task stores nothing before runImmediate
        // returns, get returns the default.
        final AtomicReference<Double> ref = new AtomicReference<>(defaultValue);
        TaskDispatcher.runImmediate(new DoubleVariableRunnable(this, ref));
        return ref.get();
    }
}
