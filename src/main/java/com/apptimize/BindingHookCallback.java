/*
 * Method-hook callback that, after a hooked call on a View, tells that view's Node that the method
 * ran for this binding.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hook on a property setter: tells the view's node that the app set the property itself.
 */
class BindingHookCallback implements MethodHookRegistry.Callback {

    final ViewBindingManager observer;
    final ValueBinding binding;
    final Method method;

    BindingHookCallback(ViewBindingManager observer, ValueBinding binding, Method method) {
        this.observer = observer;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        // Calls on objects that are not Views are ignored.
        if (!(thisObject instanceof View)) {
            return;
        }
        Node node = observer.get((View) thisObject);
        // A view with no node in the manager has nothing to record, so nothing happens.
        if (node != null) {
            node.trackMethod(binding, method);
        }
    }
}
