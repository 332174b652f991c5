/*
 * Abstract contract for a cross-process bridge: a subclass binds, forwards recorded events and
 * metrics with their session and checksum, reports start and stop to a listener, and closes.
 */
package com.apptimize;

/**
 * Carries recorded calls (session, action, checksum, args) from one process to the main process.
 */
abstract class BridgeBase {

    public abstract int getPid();

    public abstract void bind();

    public abstract void recordEvent(String session, String action, long checksum, Object[] args);

    public abstract void recordMetric(String session, String metric, long checksum, Object[] args);

    public abstract void setListener(StartStopListener listener);

    public abstract void requestSync();

    public abstract void requestFlush();

    public abstract void close();
}
