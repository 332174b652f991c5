/*
 * Before a hooked call, tags the current thread's network traffic.
 */
package com.apptimize;

/**
 * Hook on Throwable and Thread methods (ThreadHookInstaller): tags the network traffic of the
 * thread that runs the hooked Thread method.
 */
final class HookCallback implements MethodHookRegistry.Callback {
    final Object owner;

    HookCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public void beforeCall(Object thisObject, Object[] args) {
        // Acts only when the receiver is the current thread, so Throwable receivers and calls on
        // other threads do nothing.
        if (thisObject instanceof Thread && thisObject == Thread.currentThread()) {
            ContextHelper.tagThreadTraffic();
        }
    }
}
