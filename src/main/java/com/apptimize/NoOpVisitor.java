/*
 * A visitor whose eight visit methods each return false, for variable values, flags, events,
 * variants and property changes. It can serve wherever an SdkConfig is required and handles none
 * of these cases.
 */
package com.apptimize;

public class NoOpVisitor implements SdkConfig {
    @Override
    public boolean visit(VariableValue change) {
        return false;
    }

    @Override
    public boolean visit(FeatureFlag flag) {
        return false;
    }

    @Override
    public boolean visit(Flags event) {
        return false;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        return false;
    }

    @Override
    public boolean visit(BlockEvent change) {
        return false;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        return false;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        return false;
    }

    @Override
    public boolean visit(PropertyChange change) {
        return false;
    }
}
