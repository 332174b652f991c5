/*
 * Subtype that lets callers tell an expected reflection failure from other ones.
 */
package com.apptimize;

/**
 * A {@link ReflectiveThrowable} that is expected often (logged in verbose mode only).
 */
class QuietReflectiveThrowable extends ReflectiveThrowable {

    QuietReflectiveThrowable(String message) {
        super(message);
    }
}
