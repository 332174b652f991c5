/*
 * Wraps a StateListDrawable together with its source and the states that keep the view's own
 * drawable, and reads its states by index with range checks.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state-list drawable value: its states with their drawables, plus the states that keep the
 * drawable the view had.
 */
class DrawableState {

    final Object source;
    private final StateListDrawable drawable;
    final List<int[]> keptStates;

    DrawableState(Object source, StateListDrawable drawable, List<int[]> keptStates) {
        this.source = source;
        this.drawable = drawable;
        this.keptStates = keptStates;
    }

    StateListDrawable getDrawable() {
        return drawable;
    }

    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) throws StateException {
        checkIndex(index);
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) throws StateException {
        checkIndex(index);
        return drawable.getStateDrawable(index);
    }

    private void checkIndex(int index) throws StateException {
        // Example: with 3 states, indexes 0 to 2 pass, while 3 or -1 throw a StateException naming
        // the index.
        if (index < 0 || index >= drawable.getStateCount()) {
            throw new StateException("no state " + index + " in " + drawable);
        }
    }
}
