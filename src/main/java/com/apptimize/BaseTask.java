/*
 * Base Runnable for the library's tasks; subclasses supply run.
 */
package com.apptimize;

/**
 * Unit of work for every executor, dispatcher and handler of the library.
 */
public abstract class BaseTask implements Runnable {
    // Opaque control-flow values: read, written, never acted on.
    static int flag;
    static int mode;
    static int counter;
    static int count;
    static int a;

    @Override
    public abstract void run();
}
