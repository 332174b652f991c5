/*
 * run and runTask both pass to execute, which logs any Throwable with the tag and the class name
 * of the work and then returns normally.
 */
package com.apptimize;

/**
 * Runs a unit of work and captures anything it throws, so that one failing task does not take
 * down the thread it runs on.
 */
final class Trace {
    private Trace() {
    }

    static void run(String tag, Runnable runnable) {
        execute(tag, runnable, runnable.getClass().getName());
    }

    static void runTask(String tag, BaseTask task) {
        execute(tag, task, task.getClass().getName());
    }

    static void execute(String tag, Runnable runnable, String label) {
        try {
            runnable.run();
        } catch (Throwable t) {
            AppLog.errorForced(tag, "Exception in " + label, t);
        }
    }
}
