/*
 * Base type of a code-block test whose subclass must implement the baseline case.
 */
package com.apptimize;

/**
 * Base class of a code-block test: the baseline is the default, and each variant is a public
 * no-argument method of the subclass, looked up by name.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
