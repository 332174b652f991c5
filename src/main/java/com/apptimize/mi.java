package com.apptimize;

/**
 * After a refresh: tells the data listeners that fresh data is there.
 */
class mi extends BaseTask {
    final il owner;

    mi(il owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.submitRefresh();
    }
}
