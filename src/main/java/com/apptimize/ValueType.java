/*
 * Constants that classify the operand shape a condition operator expects.
 */
package com.apptimize;

/**
 * The kind of value a condition's operator takes.
 */
enum ValueType {
    SCALAR,
    MAP,
    VALUES,
    SET,
    CONDITIONS,
    LOOKUP,
    UNKNOWN
}
