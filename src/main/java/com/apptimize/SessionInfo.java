/*
 * Looks up a Method by alias in the supplied map and invokes it reflectively on a fixed target, so
 * callers dispatch by string name; the map is used exactly as given.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Invokes the methods registered under their aliases on a target; the handler behind a plain proxy.
 */
class SessionInfo {
    private final Object target;
    private final Map<String, Method> methods;

    SessionInfo(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    /** Identifies the target's class in every process. */
    long getSessionId() {
        // String.hashCode is defined by the language, so the same class name gives the same value
        // in every process, widened to long; different classes can still collide.
        return target.getClass().getName().hashCode();
    }

    Object handle(String alias, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Method method = methods.get(alias);
        if (method == null) {
            // An unknown alias throws IllegalArgumentException; exceptions thrown by the method
            // itself arrive wrapped in InvocationTargetException.
            throw new IllegalArgumentException("No method registered as " + alias);
        }
        return method.invoke(target, args);
    }
}
