package com.apptimize;

/**
 * Told when the engine has processed new experiment data.
 */
interface r4 {
    void a(s1 state);
}
