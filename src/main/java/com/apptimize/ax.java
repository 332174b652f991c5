package com.apptimize;

/**
 * Callback an outside registrar (se) runs to make the engine refresh.
 */
class ax extends BaseTask {
    final il owner;

    ax(il owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduleRefresh();
    }
}
