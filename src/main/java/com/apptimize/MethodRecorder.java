/*
 * Logs at debug level which method set which bound property, naming the method by its declaring
 * class.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug trace of the property setters the app calls on tracked views.
 */
class MethodRecorder {

    private static final String TAG = MethodRecorder.class.getSimpleName();

    static void record(ValueBinding binding, Method method) {
        AppLog.debug(TAG, method.getDeclaringClass().getName() + "." + method.getName()
                + " set property " + binding.getName());
    }
}
