/*
 * A task that resolves a double variable from its provider's name, default and options. It puts
 * the result in a shared AtomicReference, which the caller reads after the task has run. A missing
 * value is reported to the error reporter and leaves the reference unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class DoubleVariableRunnable extends BaseTask {
    final DoubleVariableProvider owner;
    final AtomicReference returnValue;

    private static final String tag = decode("");

    DoubleVariableRunnable(DoubleVariableProvider doubleVariableProvider, AtomicReference atomicReference) {
        owner = doubleVariableProvider;
        returnValue = atomicReference;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so index 7 uses the
     * key for position 2. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // When verbose logging returns true, the task returns before resolving anything, so the
        // reference keeps its earlier value.
        if (Apptimize.cache != null) {
            if (Apptimize.cache.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, tag)) {
                return;
            }
        }
        Double data = Apptimize.resolveValue(ApptimizeVar.createDouble(owner.varName, Double.valueOf(owner.defaultValue)), owner.options);
        if (data == null) {
            Apptimize.activeInstance.getErrorReporter().logEvent(ErrorCode.DOUBLE_VARIABLE_MISSING);
        } else {
            returnValue.set(data);
        }
    }
}
