/*
 * Abstract handler that processes an Assignment, applies JSON configuration and resets itself;
 * canHandle reports false unless a subclass overrides it.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class ResponseHandler {
    public abstract Object process(Assignment assignment);

    public abstract void applyJson(JSONObject urlJson);

    public abstract void reset();

    public boolean canHandle(Assignment assignment) {
        return false;
    }
}
