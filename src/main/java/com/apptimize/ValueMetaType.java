/*
 * Wraps the meta type name read from JSON; fromJson maps an absent name to null, so callers can
 * leave the field out when writing back.
 */
package com.apptimize;

/**
 * Meta type of a variable value (how the dashboard declared it).
 */
class ValueMetaType {
    final String name;

    ValueMetaType(String name) {
        this.name = name;
    }

    static ValueMetaType fromJson(String name) {
        return name == null ? null : new ValueMetaType(name);
    }

    String toJson() {
        return name;
    }
}
