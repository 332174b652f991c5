/*
 * Fluent builder that collects a class name and aliased methods; build wraps them in a Strategy,
 * registers it with the router and returns it as an EventLogger.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the plain proxy of a handler: calls made on it run on the main process's handler.
 */
class ProxyBuilder {
    private final SessionInfo handler;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private String className;

    ProxyBuilder(SessionInfo handler) {
        this.handler = handler;
    }

    ProxyBuilder withClassName(String className) {
        this.className = className;
        return this;
    }

    ProxyBuilder withHandler(String alias, Method method) {
        // Made accessible up front so the strategy can call non-public methods; reusing an alias
        // replaces the earlier method.
        method.setAccessible(true);
        methods.put(alias, method);
        return this;
    }

    EventLogger build(FeatureFlags router) {
        Strategy strategy = new Strategy(router, className, handler, methods, true);
        router.register(strategy);
        return strategy;
    }
}
