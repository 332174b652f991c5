/*
 * Rule whose value is looked up by name in the assignment's accessor; applyJson writes the name
 * into the JSON under a key taken from Condition.STRINGS.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Resolves a named value: an attribute, custom data, a flag or a tag set.
 */
class StringRule extends CachingRule {
    private final String name;

    StringRule(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    Object resolve(Assignment assignment) {
        return assignment.getAccessor().get(name);
    }

    @Override
    public void applyJson(JSONObject urlJson) {
        put(urlJson, Condition.STRINGS[64], name);
    }
}
