/*
 * Memoizes resolve for each assignment, so repeated process calls with the same Assignment object
 * resolve only once.
 */
package com.apptimize;

/**
 * Base of the condition rules: remembers the value resolved for the last assignment, so that
 * describing and evaluating a condition resolve it once; reset() forgets it.
 */
abstract class CachingRule extends ResponseHandler {
    private Assignment lastAssignment;
    private Object lastValue;

    abstract Object resolve(Assignment assignment);

    @Override
    public synchronized Object process(Assignment assignment) {
        // The comparison is by reference, not equals: a new Assignment object always triggers
        // resolve. A null assignment right after construction or reset returns null without
        // resolving.
        if (assignment != lastAssignment) {
            lastValue = resolve(assignment);
            lastAssignment = assignment;
        }
        return lastValue;
    }

    @Override
    public synchronized void reset() {
        lastAssignment = null;
        lastValue = null;
    }

    /** Writes this rule's descriptor under the key Condition.parse reads it from. */
    static void put(org.json.JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            // Wrapped as an unchecked exception so callers building descriptors need not declare
            // JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
