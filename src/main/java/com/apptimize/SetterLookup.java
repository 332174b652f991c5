/*
 * Packs a view class, value type and setter name into a ValueBinding.Target without resolving any
 * method here.
 */
package com.apptimize;

/**
 * Names the setter a view property is set through.
 */
class SetterLookup {

    static <V> ValueBinding.Target<V> find(Class<V> viewClass, Class<?> valueClass, String setterName) {
        return new ValueBinding.Target<V>(viewClass, valueClass, setterName);
    }
}
