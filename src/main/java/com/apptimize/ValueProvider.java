/*
 * Subclasses define how get produces its value; callers see only the result.
 */
package com.apptimize;

/**
 * Gets a value on demand, e.g. by running a task on the SDK thread and waiting for its result.
 */
abstract class ValueProvider<T> {
    public abstract T get();
}
