/*
 * Pairs an Integer with its owner object, which may be null.
 */
package com.apptimize;

/**
 * An integer property value, with the object it belongs to (if known).
 */
class IntegerHolder {

    final Object owner;
    private final Integer value;

    IntegerHolder(Object owner, Integer value) {
        this.owner = owner;
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
