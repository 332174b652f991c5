/*
 * A weakly held identity key: both equality and the hash follow the referent's identity, not its
 * equals method.
 */
package com.apptimize;

import java.lang.ref.WeakReference;

// A weak reference to a popup or dialog whose window view is tracked.
// Two ViewRefs are equal when they refer to the same object.
class ViewRef {
    private final WeakReference<Object> target;
    private final int hash;

    ViewRef(Object target) {
        this.target = new WeakReference<Object>(target);
        // Taken once from the identity hash, so the value stays fixed after the target is
        // collected.
        this.hash = System.identityHashCode(target);
    }

    Object getTarget() {
        return target.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewRef)) {
            return false;
        }
        Object mine = getTarget();
        // Once the target is collected, a ref equals only itself and never another ref.
        return mine != null && mine == ((ViewRef) o).getTarget();
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
