/*
 * Records hook callbacks per method in a static map but never invokes them, and reports the
 * backend as never ready, so shouldIntercept and isActiveAndEnabled are always false and
 * addCallbackIfActive registers nothing.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the method-hook backend (an on-device ART hooking engine that cannot be had here).
 * It keeps the registrations the library makes and reports the backend as not ready, so the
 * library's own paths for hooks being unavailable are the ones that run.
 */
public final class MethodHookRegistry {
    /** A hook on one method: called around each call of the hooked method. */
    public interface Callback {
        default void beforeCall(Object thisObject, Object[] args) {
        }

        default void afterCall(Object thisObject, Object[] args, Object result) {
        }
    }

    public static String throwableMethodName = "fillInStackTrace";

    static final Map<Method, List<Callback>> callbacks = new LinkedHashMap<>();
    private static boolean intercepting = true;

    private MethodHookRegistry() {
    }

    public static boolean isBackendReady() {
        return false;
    }

    public static void finishBackend() {
    }

    public static boolean shouldIntercept() {
        return intercepting && isBackendReady();
    }

    public static boolean isReentrant() {
        return false;
    }

    public static boolean isActiveAndEnabled() {
        return shouldIntercept();
    }

    public static void enableInterception() {
        intercepting = true;
    }

    public static void disableInterception() {
        intercepting = false;
    }

    public static synchronized void addCallback(Method method, Callback callback) {
        callbacks.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    public static synchronized void addCallbackIfAbsent(Method method, Callback callback) {
        if (!callbacks.containsKey(method)) {
            addCallback(method, callback);
        }
    }

    public static synchronized void addCallbackIfNew(Method method, Callback callback) {
        List<Callback> list = callbacks.get(method);
        if (list == null || list.stream().noneMatch(c -> c.getClass() == callback.getClass())) {
            addCallback(method, callback);
        }
    }

    public static void addCallbackIfActive(Method method, Callback callback) {
        if (isActiveAndEnabled()) {
            addCallback(method, callback);
        }
    }

    public static void addCallbackToHierarchy(Class<?> cls, String methodName, Callback callback) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName)) {
                    addCallbackIfNew(m, callback);
                }
            }
        }
    }
}
