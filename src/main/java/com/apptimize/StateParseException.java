/*
 * JSONException subclass that carries only a message, so any handler catching JSONException also
 * catches it.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Thrown when a published state document is malformed; the previous state stays.
 */
public class StateParseException extends JSONException {
    public StateParseException(String message) {
        super(message);
    }
}
