/*
 * Adds no behaviour of its own; it passes its arguments on to ViewBinding.
 */
package com.apptimize;

import android.view.View;

/**
 * Node of a view whose own method {@link ViewTracker} hooks.
 */
class HookedViewBinding extends ViewBinding {

    HookedViewBinding(View view, TrackedNode owner, Integer index, ViewBindingManager factory) {
        super(view, owner, index, factory);
    }
}
