/*
 * Base for SdkConfig visitors in which every visit returns true, so the walk always goes on. A
 * subclass overrides only onExperimentsUpdated and the visits it needs. The static notify lets
 * code holding any SdkConfig pass the root to it only when it is an ExperimentListener.
 */
package com.apptimize;

/**
 * A visitor that is handed the root of the published state before or after the walk.
 * Its visits let the walk go on.
 */
abstract class ExperimentListener implements SdkConfig {
    public abstract void onExperimentsUpdated(NodeFilter root);

    /**
     * Any other visitor, or null, fails the instanceof test and is skipped without error.
     */
    static void notify(SdkConfig visitor, NodeFilter root) {
        if (visitor instanceof ExperimentListener) {
            ((ExperimentListener) visitor).onExperimentsUpdated(root);
        }
    }

    @Override
    public boolean visit(VariableValue change) {
        return true;
    }

    @Override
    public boolean visit(FeatureFlag flag) {
        return true;
    }

    @Override
    public boolean visit(Flags event) {
        return true;
    }

    @Override
    public boolean visit(ErrorEvent change) {
        return true;
    }

    @Override
    public boolean visit(BlockEvent change) {
        return true;
    }

    @Override
    public boolean visit(StartEvent startEvent) {
        return true;
    }

    @Override
    public boolean visit(ExperimentVariant experiment) {
        return true;
    }

    @Override
    public boolean visit(PropertyChange change) {
        return true;
    }
}
