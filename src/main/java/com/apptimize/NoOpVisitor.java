package com.apptimize;

public class NoOpVisitor implements SdkConfig {
    @Override
    public boolean visit(VariableChange change) {
        return false;
    }

    @Override
    public boolean visit(FeatureFlag flag) {
        return false;
    }

    @Override
    public boolean visit(Event event) {
        return false;
    }

    @Override
    public boolean visit(CodeBlockChange change) {
        return false;
    }

    @Override
    public boolean visit(ViewChange change) {
        return false;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        return false;
    }

    @Override
    public boolean visit(Experiment experiment) {
        return false;
    }

    @Override
    public boolean visit(PropertyChange change) {
        return false;
    }
}
