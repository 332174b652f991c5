/*
 * Rollout buckets, each fixed with an int value and a fraction; values run 0 to 5 in declaration
 * order, e.g. HYBRID has value 4 and fraction 0.05.
 */
package com.apptimize;

/**
 * Rollout bucket of this device, with its stored value and the share of devices it takes.
 */
enum RolloutMode {
    UNSET(0, 0.0), OFF(1, 0.0), ENABLED(2, 0.9), EXCLUDED(3, 0.0), HYBRID(4, 0.05), PRIMARY(5, 0.01);

    private final int value;
    private final double fraction;

    RolloutMode(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
