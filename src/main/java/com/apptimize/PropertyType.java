/*
 * Value kinds that a property binding declares, as the hook classes pass them.
 */
package com.apptimize;

/**
 * The kind of value a view property holds.
 */
enum PropertyType {
    INTEGER,
    BOOLEAN,
    STRING,
    COLOR,
    FLOAT,
    IMAGE
}
