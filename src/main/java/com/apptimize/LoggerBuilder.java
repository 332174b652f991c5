/*
 * Collects methods of a target object under aliases. build then wraps the target and those methods
 * in a Strategy, registers it with the given router and returns it as an EventLogger.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the checksummed proxy of a component whose state is mirrored across processes.
 */
class LoggerBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    LoggerBuilder(Object target) {
        this.target = target;
    }

    LoggerBuilder bind(String alias, Method method) {
        // Made accessible so non-public methods can be invoked reflectively later; binding an
        // alias again replaces the earlier method.
        method.setAccessible(true);
        methods.put(alias, method);
        return this;
    }

    EventLogger build(FeatureFlags router) {
        Strategy strategy = new Strategy(router, target.getClass().getName(), target, methods, false);
        router.register(strategy);
        return strategy;
    }
}
