/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.apptimize;

/**
 * A view property could not be read or written through reflection.
 */
class ReflectiveThrowable extends Exception {

    ReflectiveThrowable(String message) {
        super(message);
    }
}
