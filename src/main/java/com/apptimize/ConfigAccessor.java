/*
 * Adapts an Engine to SessionSource: each getAssignment call returns whatever
 * manager.buildSnapshot produces.
 */
package com.apptimize;

public class ConfigAccessor implements SessionSource {
    final Engine manager;

    public ConfigAccessor(final Engine manager) {
        this.manager = manager;
    }

    @Override
    public Assignment getAssignment() {
        return manager.buildSnapshot();
    }
}
