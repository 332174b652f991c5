/*
 * Reflection helper that walks from a class up its superclass chain to find a named field.
 */
package com.apptimize;

import java.lang.reflect.Field;

/**
 * Field lookup helpers.
 */
final class TagUtils {
    private TagUtils() {
    }

    /** Finds a field declared by the class or by one of its superclasses, whatever its access. */
    static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // The first class that declares the name wins, so a subclass field hides a
                // superclass field of the same name; the field is made accessible before it is
                // returned.
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // not declared here: look in the superclass
            }
        }
        // Thrown only after the whole chain, up to the root class, has been searched.
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}
