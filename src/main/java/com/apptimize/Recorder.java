/*
 * Default uncaught exception handler that chains onto the one it replaces. When any throwable in
 * the cause chain has a stack frame in this package, the full trace goes to the cache store. The
 * previous handler, if any, still gets the exception.
 */
package com.apptimize;

/**
 * Writes an uncaught exception thrown through the SDK's code to the cache store, then hands it
 * on to the app's handler.
 */
final class Recorder implements Thread.UncaughtExceptionHandler {
    /**
     * The trailing dot keeps a class from a package that merely starts with this name from
     * matching.
     */
    private static final String PACKAGE = Recorder.class.getPackage().getName() + ".";

    private final CacheStore store;
    private final Thread.UncaughtExceptionHandler previous;

    private Recorder(CacheStore store, Thread.UncaughtExceptionHandler previous) {
        this.store = store;
        this.previous = previous;
    }

    static synchronized void setup(CacheStore store) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Unwrapping an existing Recorder makes repeated setup calls replace it instead of
        // stacking Recorders that would each write the trace.
        if (current instanceof Recorder) {
            current = ((Recorder) current).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(store, current));
    }

    static String format(Exception exception) {
        return AppLog.stackTraceToString(exception);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (fromSdk(t)) {
                // Writes the outermost throwable's trace once, even when several causes match.
                store.write(AppLog.stackTraceToString(throwable));
                break;
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private static boolean fromSdk(Throwable throwable) {
        for (StackTraceElement element : throwable.getStackTrace()) {
            if (element.getClassName().startsWith(PACKAGE)) {
                return true;
            }
        }
        return false;
    }
}
