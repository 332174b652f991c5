/*
 * Wraps a snapshot of a list: later changes to the source list do not show, and the held list
 * rejects modification.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An unmodifiable copy of a list handed to a task.
 */
final class ListHolder<T> {
    final List<T> items;

    private ListHolder(List<T> items) {
        this.items = items;
    }

    static <T> ListHolder<T> of(List<T> list) {
        return new ListHolder<T>(Collections.unmodifiableList(new ArrayList<T>(list)));
    }
}
