/*
 * Resolves a named value from an assignment's custom data, with caching handled by CachingRule,
 * and handles only assignments whose value looks like a dotted version number.
 */
package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Resolves a fact about the device or the app (the assignment's custom data; a failure to read it
 * is reported). Version values are compared as versions.
 */
class ContextRule extends CachingRule {
    /**
     * Matches digits with at least one dot-separated part, so "4.2" and "10.0.1" match but "7" and
     * "1.2a" do not.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    private final String name;
    private final ConfigProvider context;

    ContextRule(String name, ConfigProvider context) {
        this.name = name;
        this.context = context;
    }

    @Override
    Object resolve(Assignment assignment) {
        try {
            return assignment.getCustomData().get(name);
        } catch (RuntimeException e) {
            context.getErrorReporter().logError(ErrorCode.INTERNAL, e);
            return null;
        }
    }

    @Override
    public boolean canHandle(Assignment assignment) {
        Object value = process(assignment);
        // A null or non-string value is never handled.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    @Override
    public void applyJson(JSONObject urlJson) {
        put(urlJson, Condition.STRINGS[69], name);
    }
}
