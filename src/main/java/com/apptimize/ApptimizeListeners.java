/*
 * Mutable holder of the app's listeners, read when an instance is built. It has one slot for each
 * single listener and a list for experiments-processed listeners.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners the app has set, kept so that a new instance gets them again.
 */
final class ApptimizeListeners {
    Apptimize.OnExperimentRunListener experimentRunListener;
    Apptimize.OnTestRunListener testRunListener;
    Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * A copy-on-write list, so iterating it while listeners are added or removed never throws
     * ConcurrentModificationException.
     */
    final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners =
            new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
}
