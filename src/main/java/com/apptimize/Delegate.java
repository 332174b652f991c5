/*
 * Installs after-call hooks on each fragment base class present in the app (framework, AndroidX
 * and support library) and turns each hooked call into a handler event. dispatchEvent registers
 * five hooks per class it finds. Each Hook carries an event code that picks the handler method on
 * every call. Classes that can't be loaded are skipped, so an app with a single fragment library
 * gets only that library's hooks.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Hooks the fragment classes the app can load and reports each fragment's attach, view,
 * resume, detach and destroy to a handler.
 */
class Delegate {
    private static final String TAG = Delegate.class.getSimpleName();
    private static final String[] FRAGMENT_CLASSES = {
            "android.app.Fragment", "androidx.fragment.app.Fragment", "android.support.v4.app.Fragment"
    };
    /**
     * Event codes stored in each Hook to choose the handler method it calls.
     */
    private static final int ATTACH = 0;
    private static final int VIEW = 1;
    private static final int RESUME = 2;
    private static final int DETACH = 3;
    private static final int DESTROY = 4;

    private final ClassLoader classLoader;

    Delegate(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void dispatchEvent(ActivityViewHandler handler) {
        for (String className : FRAGMENT_CLASSES) {
            Class<?> fragmentClass;
            try {
                // Loads the class without initializing it, so its static initializers are not run
                // here.
                fragmentClass = Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException e) {
                AppLog.verbose(TAG, "No " + className);
                continue;
            }
            MethodHookRegistry.addCallbackToHierarchy(fragmentClass, "onAttach", new Hook(handler, ATTACH));
            MethodHookRegistry.addCallbackToHierarchy(fragmentClass, "onCreateView", new Hook(handler, VIEW));
            MethodHookRegistry.addCallbackToHierarchy(fragmentClass, "onResume", new Hook(handler, RESUME));
            MethodHookRegistry.addCallbackToHierarchy(fragmentClass, "onDetach", new Hook(handler, DETACH));
            MethodHookRegistry.addCallbackToHierarchy(fragmentClass, "onDestroy", new Hook(handler, DESTROY));
        }
    }

    private static final class Hook implements MethodHookRegistry.Callback {
        private final ActivityViewHandler handler;
        private final int event;

        Hook(ActivityViewHandler handler, int event) {
            this.handler = handler;
            this.event = event;
        }

        @Override
        public void afterCall(Object fragment, Object[] args, Object result) {
            switch (event) {
                case ATTACH:
                    // Only an attach with a Context argument is reported, and only when that
                    // context leads to an Activity.
                    if (args.length > 0 && args[0] instanceof Context) {
                        Activity activity = ContextHelper.findActivity((Context) args[0]);
                        if (activity != null) {
                            handler.bindActivity(fragment, activity);
                        }
                    }
                    break;
                case VIEW:
                    // onCreateView may return null; only a real View is bound.
                    if (result instanceof View) {
                        handler.bindView(fragment, (View) result);
                    }
                    break;
                case RESUME:
                    handler.attachTarget(fragment);
                    break;
                case DETACH:
                    handler.onDetach(fragment);
                    break;
                // Covers DESTROY, the only code left.
                default:
                    handler.releaseTarget(fragment);
                    break;
            }
        }
    }
}
