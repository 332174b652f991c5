/*
 * Declares a typed variable through a static factory that registers it, and reads its resolved
 * value through Apptimize.resolveValue.
 */
package com.apptimize;

/**
 * A dynamic variable: its value comes from the experiment the user is in, else its default.
 */
public class ApptimizeVar<T> {
    /**
     * The type tag that createDouble stores on the variable.
     */
    static final String TYPE_DOUBLE = "double";

    final String name;
    final String type;
    final T defaultValue;
    final String expectedWinner;

    /**
     * Private, so the only way to get an instance is a factory method, and every instance it hands
     * out goes through VariableRegistry.register.
     */
    private ApptimizeVar(String name, String type, T defaultValue, String expectedWinner) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.expectedWinner = expectedWinner;
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        // Returns whatever register returns for the new variable, with no expected winner set.
        return VariableRegistry.register(new ApptimizeVar<Double>(name, TYPE_DOUBLE, defaultValue, null));
    }

    /** This user's value of the variable. */
    public T value() {
        // Passes null as the second argument of resolveValue.
        return Apptimize.resolveValue(this, null);
    }
}
