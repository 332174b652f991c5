/*
 * Immutable holder of a single log message, returned as given.
 */
package com.apptimize;

/**
 * Why an operation did not complete, as a message for the log.
 */
final class Reason {
    private final String message;

    Reason(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
