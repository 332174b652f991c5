/*
 * Orders threads by the natural order of the sort key that ThreadMonitor.getSortKey returns for
 * each thread.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    @Override
    public int compare(final Thread o1, final Thread o2) {
        return ThreadMonitor.getSortKey(o1).compareTo(ThreadMonitor.getSortKey(o2));
    }
}
