/*
 * Forwards each tag change to the engine's scheduleRefresh, so the engine decides when the refresh
 * runs.
 */
package com.apptimize;

/**
 * Told by the TagRegistry when the tag sets change: the engine refreshes its targeting.
 */
class TagChangeListener {
    final Engine owner;

    TagChangeListener(Engine owner) {
        this.owner = owner;
    }

    void onTagsChanged() {
        owner.scheduleRefresh();
    }
}
