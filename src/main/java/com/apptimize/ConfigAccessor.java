package com.apptimize;

public class ConfigAccessor implements SessionSource {
    final ExperimentManager manager;

    public ConfigAccessor(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public Assignment getAssignment() {
        return manager.buildSnapshot();
    }
}
