/*
 * Collects pairs of test name and variant name. Adding a test name again replaces its variant, and
 * getResult returns a copy so later adds do not show through.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Test name to enrolled variant name, gathered by a pipeline walk.
 */
class Variants {
    private final Map<String, String> result = new HashMap<String, String>();

    private Variants() {
    }

    static Variants create() {
        return new Variants();
    }

    void add(String testName, String variantName) {
        result.put(testName, variantName);
    }

    Map<String, String> getResult() {
        return new HashMap<String, String>(result);
    }
}
