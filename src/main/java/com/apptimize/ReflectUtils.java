/*
 * Static reflection helpers for type tests by class name, method lookup along the superclass
 * chain, and building tags and session names from classes.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
final class ReflectUtils {
    private ReflectUtils() {
    }

    /** Whether the object's class, one of its superclasses or interfaces has the given name. */
    static boolean isInstanceOf(Object object, String className) {
        // Null is never an instance of anything.
        if (object == null) {
            return false;
        }
        return isOrExtends(object.getClass(), className);
    }

    private static boolean isOrExtends(Class<?> cls, String className) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
            // Interfaces are searched recursively, so superinterfaces match too; an interface's
            // getSuperclass is null, which ends that branch.
            for (Class<?> i : c.getInterfaces()) {
                if (isOrExtends(i, className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Finds a method declared by the class or by one of its superclasses, whatever its access. */
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod needs the exact parameter types and also sees private methods;
        // interfaces are not searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // not declared here: look in the superclass
            }
        }
        // Reached only when no class in the chain declares the method.
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /** Name of the session the class's records belong to under the given runtime. */
    static String sessionName(ConfigProvider config, Class<?> cls) {
        // The tag plus the runtime object's identity hash in hex, e.g. Engine@1b6d3586, tying the
        // name to that runtime object.
        return tagOf(cls) + "@" + Integer.toHexString(System.identityHashCode(config));
    }

    /** Log tag of the class: its simple name, or the last part of its binary name. */
    static String tagOf(Class<?> cls) {
        String name = cls.getSimpleName();
        // Anonymous classes have an empty simple name; e.g. com.apptimize.Foo$1 then yields Foo$1.
        if (name.length() == 0) {
            name = cls.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name;
    }
}
