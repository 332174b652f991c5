/*
 * When run, it only calls scheduleRefresh on the Engine given at construction, on whatever thread
 * runs it.
 */
package com.apptimize;

/**
 * Callback an outside registrar (CallbackRegistrar) runs to make the engine refresh.
 */
class ScheduleRefreshTask extends BaseTask {
    final Engine owner;

    ScheduleRefreshTask(Engine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduleRefresh();
    }
}
