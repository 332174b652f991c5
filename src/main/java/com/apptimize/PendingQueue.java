/*
 * Thread-safe bounded FIFO: add evicts the oldest entry once capacity is reached, and drain
 * returns everything in arrival order while emptying the queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue that drops its oldest item when full.
 */
class PendingQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    PendingQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // E.g. with capacity 3 holding a, b, c, adding d drops a and leaves b, c, d.
        if (items.size() == capacity) {
            items.poll();
        }
        items.add(item);
    }

    synchronized List<T> drain() {
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
