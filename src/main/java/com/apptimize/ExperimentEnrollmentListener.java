package com.apptimize;

/**
 * Evaluates each child node against the SDK config
 */
public class ExperimentEnrollmentListener extends ExperimentListener {

    private final SdkConfig sdkConfig;

    public ExperimentEnrollmentListener(SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    @Override
    public void onExperimentsUpdated(NodeFilter root) {
        for (NodeFilter rollout : root.getChildren()) {
            rollout.accepts(sdkConfig);
        }
    }
}
