package com.apptimize;

/**
 * The engine's first refresh, run from the constructor or later from runPendingTask().
 */
class m6 extends BaseTask {
    final il owner;

    m6(il owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.processRequest(new mi(owner));
    }
}
