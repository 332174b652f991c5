/*
 * Weak, so holding it doesn't keep the task or callback from being collected.
 */
package com.apptimize;

import java.lang.ref.WeakReference;

/**
 * Weak reference to the task or callback a Monitor sample was taken for.
 */
final class ComponentRef extends WeakReference<Object> {
    ComponentRef(Object component) {
        super(component);
    }
}
