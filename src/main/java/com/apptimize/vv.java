package com.apptimize;

/**
 * Told by the tag registry (pz) when the tag sets change: the engine refreshes its targeting.
 */
class vv {
    final il owner;

    vv(il owner) {
        this.owner = owner;
    }

    void a() {
        owner.scheduleRefresh();
    }
}
