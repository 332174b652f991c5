/*
 * Static accessors that read a variable's fields for other classes; getDefault keeps the declared
 * type parameter, while the others work on the raw type.
 */
package com.apptimize;

/**
 * Package access to a variable's declaration.
 */
class VariableHelper {
    private VariableHelper() {
    }

    static <T> T getDefault(ApptimizeVar<T> variable) {
        return variable.defaultValue;
    }

    static Object getValue(ApptimizeVar variable) {
        return variable.defaultValue;
    }

    static String getName(ApptimizeVar variable) {
        return variable.name;
    }

    static String getType(ApptimizeVar variable) {
        return variable.type;
    }

    static String getExpectedWinner(ApptimizeVar variable) {
        return variable.expectedWinner;
    }
}
