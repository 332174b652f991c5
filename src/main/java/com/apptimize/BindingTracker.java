/*
 * Holds the ViewBindingManager it was created with.
 */
package com.apptimize;

class BindingTracker {

    final ViewBindingManager manager;

    BindingTracker(ViewBindingManager manager) {
        this.manager = manager;
    }
}
