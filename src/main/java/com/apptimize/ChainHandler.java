/*
 * Fans a tree walk out to two SdkConfig handlers, setup then dispatch, so both see every node they
 * are offered.
 */
package com.apptimize;

/**
 * Hands every visit to both handlers (setup first); the walk goes on only if both agree.
 */
class ChainHandler extends ExperimentListener {
    SdkConfig setupHandler;
    SdkConfig dispatchHandler;

    ChainHandler(SdkConfig first, SdkConfig second) {
        this.setupHandler = first;
        this.dispatchHandler = second;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        // Order matters: setup receives the root before dispatch does.
        notify(setupHandler, root);
        notify(dispatchHandler, root);
    }

    @Override
    public boolean visit(VariableValue change) {
        boolean first = setupHandler.visit(change);
        // Dispatch is called before the && is decided, so it always sees the node. The walk
        // descends only if both return true; for example, setup false and dispatch true gives
        // false. The other visit overloads follow the same pattern.
        return dispatchHandler.visit(change) && first;
    }

    @Override
    public boolean visit(FeatureFlag flag) {
        boolean first = setupHandler.visit(flag);
        return dispatchHandler.visit(flag) && first;
    }

    @Override
    public boolean visit(Flags event) {
        boolean first = setupHandler.visit(event);
        return dispatchHandler.visit(event) && first;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        boolean first = setupHandler.visit(change);
        return dispatchHandler.visit(change) && first;
    }

    @Override
    public boolean visit(BlockEvent change) {
        boolean first = setupHandler.visit(change);
        return dispatchHandler.visit(change) && first;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        boolean first = setupHandler.visit(startEvent);
        return dispatchHandler.visit(startEvent) && first;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        boolean first = setupHandler.visit(experiment);
        return dispatchHandler.visit(experiment) && first;
    }

    @Override
    public boolean visit(PropertyChange change) {
        boolean first = setupHandler.visit(change);
        return dispatchHandler.visit(change) && first;
    }
}
