/*
 * Creates the shared executors once, when the class is first used: a pool from ExecutorProvider,
 * the same pool again typed as a plain Executor, and a separate single-thread scheduler. The
 * scheduler runs delayed tasks one at a time on its own thread, apart from the pool.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The library's shared background executors.
 */
final class ExecutorHolder {
    /** Key that selects the default executor when posting work through the environment. */
    static final Object DEFAULT = new Object();

    /** Pool for background work. */
    static final ExecutorService shared = new ExecutorProvider().get();

    /** Executor behind the task executors; runs on the shared pool. */
    static final Executor executor = shared;

    /** Executor for delayed work. */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Private, so the class is only used through its static fields.
     */
    private ExecutorHolder() {
    }
}
