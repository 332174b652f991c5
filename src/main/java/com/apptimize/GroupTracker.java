/*
 * Keeps a reference to the ViewBindingManager it was made with.
 */
package com.apptimize;

class GroupTracker {

    final ViewBindingManager manager;

    GroupTracker(ViewBindingManager manager) {
        this.manager = manager;
    }
}
