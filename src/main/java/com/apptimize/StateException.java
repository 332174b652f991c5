/*
 * Checked exception that carries only a message about a drawable state that could not be read.
 */
package com.apptimize;

/**
 * A state of a state-list drawable could not be read.
 */
class StateException extends Exception {

    StateException(String message) {
        super(message);
    }
}
