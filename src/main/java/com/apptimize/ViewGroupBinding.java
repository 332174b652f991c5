/*
 * A ViewBinding for view groups that adds no behaviour: its constructor passes every argument
 * straight to ViewBinding.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * Node of a view group that {@link ViewGroupHelper} supports.
 */
class ViewGroupBinding extends ViewBinding {

    ViewGroupBinding(ViewGroup view, TrackedNode owner, Integer index, ViewBindingManager factory) {
        super(view, owner, index, factory);
    }
}
