/*
 * A caching rule whose value is the user attribute named keyName, looked up on each resolve;
 * applyJson writes that name back into the URL JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Names the user attribute that holds a URL key (see Condition.keys); resolves that attribute.
 */
class KeyRule extends CachingRule {
    private final String keyName;

    KeyRule(String keyName) {
        this.keyName = keyName;
    }

    String getKeyName() {
        return keyName;
    }

    @Override
    Object resolve(Assignment assignment) {
        return assignment.getAttributes().get(keyName);
    }

    @Override
    public void applyJson(JSONObject urlJson) {
        put(urlJson, Condition.STRINGS[61], keyName);
    }
}
