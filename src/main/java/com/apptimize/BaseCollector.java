/*
 * Sends StartEvent visits to onStart, and Flags visits plus the VariableValue, ErrorEvent and
 * BlockEvent visits to onEvent. Those three types are passed where a Flags is expected. Each visit
 * returns the callback's result; any visit this class does not override is left to NoOpVisitor.
 */
package com.apptimize;

/**
 * Visitor that hands start entries and changes to two callbacks.
 */
abstract class BaseCollector extends NoOpVisitor {
    public abstract boolean onStart(StartEvent event);

    public abstract boolean onEvent(Flags event);

    @Override
    public boolean visit(StartEvent startEvent) {
        return onStart(startEvent);
    }

    @Override
    public boolean visit(Flags event) {
        return onEvent(event);
    }

    @Override
    public boolean visit(VariableValue change) {
        return onEvent(change);
    }

    @Override
    public boolean visit(ErrorEvent change) {
        return onEvent(change);
    }

    @Override
    public boolean visit(BlockEvent change) {
        return onEvent(change);
    }
}
