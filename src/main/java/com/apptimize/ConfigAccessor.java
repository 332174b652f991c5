package com.apptimize;

public class ConfigAccessor implements SessionSource {
    final il manager;

    public ConfigAccessor(final il manager) {
        this.manager = manager;
    }

    @Override
    public Assignment getAssignment() {
        return manager.buildSnapshot();
    }
}
