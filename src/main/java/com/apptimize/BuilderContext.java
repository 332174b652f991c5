/*
 * Fixed set of payload kinds; the header takes one of these constants.
 */
package com.apptimize;

/**
 * The kind of payload an event builder produces; written into the payload header.
 */
enum BuilderContext {
    COLLECTED,
    EMPTY,
    RECORD,
    TAGGED,
    COUNTED,
    PROPERTIES,
    SELECTORS
}
