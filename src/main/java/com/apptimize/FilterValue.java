/*
 * Wraps one value of any type so sets can mix types.
 */
package com.apptimize;

/**
 * One typed value of a {@link FilterSet}.
 */
class FilterValue<T> {
    private final T value;

    FilterValue(T value) {
        this.value = value;
    }

    T getValue() {
        return value;
    }
}
