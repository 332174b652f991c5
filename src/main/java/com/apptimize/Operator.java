/*
 * Condition operators, each mapped one-to-one to a lower-case wire name; any name that matches
 * none resolves to UNKNOWN.
 */
package com.apptimize;

/**
 * Condition operators. toString() is the wire name: the constant's name in lower case.
 */
enum Operator {
    ALL,
    ANY,
    BOOLEAN,
    EQUALS,
    EXISTS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    INVALID,
    INVALID_TYPE,
    IN_LIST,
    IS_NOT_NULL,
    IS_NULL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    MAP_CONTAINS,
    MISSING,
    NOT,
    NOT_EQUALS,
    NOT_IN_LIST,
    REGEX_MATCHES,
    REGEX_NOT_MATCHES,
    SET_INTERSECTS,
    UNKNOWN,
    VALID,
    VALID_TYPE;

    @Override
    public String toString() {
        // Locale.US keeps the result the same whatever the device locale; e.g.
        // GREATER_THAN_OR_EQUAL becomes greater_than_or_equal.
        return name().toLowerCase(java.util.Locale.US);
    }

    /** The operator with this wire name, UNKNOWN when there is none. */
    static Operator fromString(String name) {
        // A linear scan; a null or unmatched name falls through to UNKNOWN.
        for (Operator operator : values()) {
            if (operator != UNKNOWN && operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
