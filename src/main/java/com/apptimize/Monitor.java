/*
 * Each thread keeps a stack of samples. The start methods push a sample stamped with the
 * elapsed-realtime clock and the subject's class name, log adds messages to the innermost sample,
 * and onFinished pops that sample and logs its duration. Starts and onFinished must pair up on the
 * same thread, innermost first, or durations attach to the wrong subject. When current is null,
 * log only writes locally.
 */
package com.apptimize;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Debug monitor: times the tasks run by the dispatchers and keeps the trace messages logged while
 * each runs. current is null unless debugging.
 */
final class Monitor {
    private static final String TAG = Monitor.class.getSimpleName();

    /**
     * Volatile, so a monitor swapped in or cleared at runtime is seen by every thread.
     */
    static volatile Monitor current = Config.DEBUG ? new Monitor() : null;

    /** Trace messages kept per sample. */
    static int recordCount = 32;

    /**
     * One deque per thread, so work on different threads never shares a stack; initialValue gives
     * each thread an empty deque on first use.
     */
    private final ThreadLocal<ArrayDeque<Sample>> active = new ThreadLocal<ArrayDeque<Sample>>() {
        @Override
        protected ArrayDeque<Sample> initialValue() {
            return new ArrayDeque<Sample>();
        }
    };

    private static final class Sample {
        final SampleRecord record;
        final ComponentRef subject;

        Sample(SampleRecord record, ComponentRef subject) {
            this.record = record;
            this.subject = subject;
        }
    }

    static void log(String message) {
        AppLog.debugLocal(TAG, message);
        // Read once into a local, so a concurrent change of current cannot turn it null between
        // the check and the call.
        Monitor monitor = current;
        if (monitor != null) {
            monitor.record(message);
        }
    }

    void onRunSynchronized(BaseTask task) {
        start(task);
    }

    void onRunOnMainThread(BaseTask task) {
        start(task);
    }

    void begin(ActivityCallback callback) {
        start(callback);
    }

    void onFinished() {
        // poll takes from the head, where push placed the newest sample, so the innermost subject
        // is closed first; an unmatched call finds an empty deque and returns.
        Sample sample = active.get().poll();
        if (sample == null) {
            return;
        }
        // Example: started at 1000 ms and finished at 1250 ms gives a total of 250; the int cast
        // assumes durations under about 24 days.
        sample.record.total = (int) (SystemClock.elapsedRealtime() - sample.record.time);
        AppLog.debugLocal(TAG, sample.record.label + " " + sample.record);
    }

    private void start(Object subject) {
        SampleRecord record = new SampleRecord(this, SystemClock.elapsedRealtime(), subject.getClass().getName());
        active.get().push(new Sample(record, new ComponentRef(subject)));
    }

    private void record(String message) {
        Sample sample = active.get().peek();
        // Once the sample's records array is full, further messages are dropped rather than
        // overwriting earlier ones.
        if (sample == null || sample.record.count >= sample.record.records.length) {
            return;
        }
        ComponentRecord entry = new ComponentRecord(this);
        entry.createdAt = SystemClock.elapsedRealtime();
        entry.label = message;
        entry.component = sample.subject;
        // count advances only here, so it always equals the number of filled slots.
        sample.record.records[sample.record.count++] = entry;
    }
}
