/*
 * Rule whose value is its expression with the placeholders filled in from the assignment's
 * variables.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Resolves an expression whose placeholders are replaced by the assignment's values
 * (null when one of them is missing).
 */
class ExpressionRule extends CachingRule {
    private final String expression;

    ExpressionRule(String expression) {
        this.expression = expression;
    }

    @Override
    Object resolve(Assignment assignment) {
        return Condition.substitute(expression, assignment.getVariables());
    }

    @Override
    public void applyJson(JSONObject urlJson) {
        // Writes the raw expression, placeholders unfilled, under the key Condition.STRINGS[65].
        put(urlJson, Condition.STRINGS[65], expression);
    }
}
